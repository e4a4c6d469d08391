package com.belrotix.zimmer.sms.planning;

/**
 * Checked exception for a failed surgeon listing, whose Code has only a permission case and
 * UNKNOWN. parseCode and getDefaultMessage translate an SMSError or a bare Code into that code and
 * its text.
 */
public class SMSListSurgeonsException extends Exception {


    public enum Code {
        INSUFFICIENT_PERMISSIONS,
        UNKNOWN
    }

    private Code code;

    public Code getCode() {
        return this.code;
    }

    public SMSListSurgeonsException(Code code) {
        this(getDefaultMessage(code), code);
    }

    public SMSListSurgeonsException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public SMSListSurgeonsException(String message, Throwable cause, Code code) {
        super(message, cause);
        this.code = code;
    }

    public SMSListSurgeonsException(Throwable cause, Code code) {
        super(getDefaultMessage(code), cause);
        this.code = code;
    }


    public SMSListSurgeonsException(SMSError error) {
        // Keeps the error's message text, and its number passes through parseCode.
        this(error.getMessage(), parseCode(error.getCode()));
    }


    public static  Code parseCode(int code) {
        // Only 0 maps to a specific code. Every other number, for example 1, returns UNKNOWN.
        switch (code) {
            case 0:
                return Code.INSUFFICIENT_PERMISSIONS;
            default:
                return Code.UNKNOWN;
        }
    }

    public static String getDefaultMessage(Code code) {
        // Only INSUFFICIENT_PERMISSIONS has text. Null and UNKNOWN give an empty string.
        if(code == null)
            return "";

        switch (code) {
            case INSUFFICIENT_PERMISSIONS:
                return "Insufficient permissions.";
            default:
                return "";
        }
    }
}
