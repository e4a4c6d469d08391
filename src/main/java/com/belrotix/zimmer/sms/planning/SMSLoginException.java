/*
 * Checked exception whose Code says why a login attempt failed, covering missing or rejected
 * username, password and partnerKey as well as permissions. An SMSError's number maps to a Code
 * through parseCode, and getDefaultMessage gives text when none is passed.
 */
package com.belrotix.zimmer.sms.planning;

public class SMSLoginException extends Exception {
    public enum Code {
        USERNAME_NOT_SPECIFIED,
        PASSWORD_NOT_SPECIFIED,
        PARTNER_KEY_NOT_SPECIFIED,
        PARNTER_KEY_INVALID,
        INVALID_USERNAME_PASSWORD_COMBO,
        INSUFFICIENT_PERMISSIONS,
        UNKNOWN
    }
    /**
     * Set through every constructor path. It can hold null when a caller passes null.
     */
    private Code code;

    public Code getCode() {
        return this.code;
    }

    public SMSLoginException(Code code) {
        this(getDefaultMessage(code), code);
    }

    public SMSLoginException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public SMSLoginException(String message, Throwable cause, Code code) {
        super(message, cause);
        this.code = code;
    }

    public SMSLoginException(Throwable cause, Code code) {
        // Message comes from the code, not from the cause. For example, PARTNER_KEY_NOT_SPECIFIED
        // gives "partnerKey was not specified.".
        super(getDefaultMessage(code), cause);
        this.code = code;
    }

    public SMSLoginException(SMSError error) {
        // Keeps the error's message as-is, while its integer code is mapped by parseCode.
        this(error.getMessage(), parseCode(error.getCode()));
    }


    public static  Code parseCode(int code) {
        // Here INSUFFICIENT_PERMISSIONS is number 5, not 0 as in the listing exceptions, so 0
        // means USERNAME_NOT_SPECIFIED. Values outside 0 to 5 return UNKNOWN.
        switch (code) {
            case 0:
                return Code.USERNAME_NOT_SPECIFIED;
            case 1:
                return Code.PASSWORD_NOT_SPECIFIED;
            case 2:
                return Code.PARTNER_KEY_NOT_SPECIFIED;
            case 3:
                return Code.PARNTER_KEY_INVALID;
            case 4:
                return Code.INVALID_USERNAME_PASSWORD_COMBO;
            case 5:
                return Code.INSUFFICIENT_PERMISSIONS;
            default:
                return Code.UNKNOWN;
        }
    }

    public static String getDefaultMessage(Code code) {
        // Null short-circuits to an empty string, and UNKNOWN reaches the same result through
        // default.
        if(code == null)
            return "";

        switch (code) {
            case USERNAME_NOT_SPECIFIED:
                return "username was not specified.";
            case PASSWORD_NOT_SPECIFIED:
                return "password was not specified.";
            case PARTNER_KEY_NOT_SPECIFIED:
                return "partnerKey was not specified.";
            // The enum constant is spelled PARNTER_KEY_INVALID, and any code referring to it must
            // use that exact spelling.
            case PARNTER_KEY_INVALID:
                return "partnerKey was invalid.";
            case INVALID_USERNAME_PASSWORD_COMBO:
                return "invalid username password combo.";
            case INSUFFICIENT_PERMISSIONS:
                return "Insufficient permissions.";
            default:
                return "";
        }
    }
}
