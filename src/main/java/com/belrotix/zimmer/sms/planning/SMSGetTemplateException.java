/*
 * Checked exception whose Code says why fetching one template failed, next to the usual message
 * and optional cause. An SMSError's integer code is turned into a Code by parseCode. Constructors
 * that get no message text fill it from getDefaultMessage.
 */
package com.belrotix.zimmer.sms.planning;

public class SMSGetTemplateException extends Exception {

    public enum Code {
        INSUFFICIENT_PERMISSIONS,
        SMS_TEMPLATE_ID_NOT_SPECIFIED,
        TEMPLATE_DOES_NOT_EXIST,
        USER_CANNOT_ACCESS_SURGEON,
        UNKNOWN
    }

    /**
     * Set by every constructor, either directly or through this(...). It may be null if a caller
     * passes null, and the message then falls back to an empty string.
     */
    private Code code;

    public Code getCode() {
        return this.code;
    }

    public SMSGetTemplateException(Code code) {
        this(getDefaultMessage(code), code);
    }

    public SMSGetTemplateException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public SMSGetTemplateException(String message, Throwable cause, Code code) {
        super(message, cause);
        this.code = code;
    }

    public SMSGetTemplateException(Throwable cause, Code code) {
        // Builds the message from the code, so a wrapped cause's own message is not used as this
        // exception's text.
        super(getDefaultMessage(code), cause);
        this.code = code;
    }


    public SMSGetTemplateException(SMSError error) {
        // Keeps the error's own message rather than the default text. The int code goes through
        // parseCode, so a code of 2 becomes TEMPLATE_DOES_NOT_EXIST and 9 becomes UNKNOWN.
        this(error.getMessage(), parseCode(error.getCode()));
    }


    public static  Code parseCode(int code) {
        // Maps by explicit case, not by ordinal, so reordering the enum constants leaves the
        // mapping unchanged. Any value outside 0 to 3, negatives included, falls to UNKNOWN.
        switch (code) {
            case 0:
                return Code.INSUFFICIENT_PERMISSIONS;
            case 1:
                return Code.SMS_TEMPLATE_ID_NOT_SPECIFIED;
            case 2:
                return Code.TEMPLATE_DOES_NOT_EXIST;
            case 3:
                return Code.USER_CANNOT_ACCESS_SURGEON;
            default:
                return Code.UNKNOWN;
        }
    }

    public static String getDefaultMessage(Code code) {
        // Returns an empty string, never null, for both a null code and UNKNOWN.
        if(code == null)
            return "";

        switch (code) {
            case INSUFFICIENT_PERMISSIONS:
                return "Insufficient permissions.";
            case SMS_TEMPLATE_ID_NOT_SPECIFIED:
                return "'smsTemplateId' was not specified.";
            case TEMPLATE_DOES_NOT_EXIST:
                return "Template does not exist.";
            case USER_CANNOT_ACCESS_SURGEON:
                return "User cannot access surgeon.";
            default:
                return "";
        }
    }
}
