/*
 * Checked exception whose Code says why listing cases for a surgeon failed, including the
 * date-range checks. parseCode turns an SMSError's integer into one of seven specific codes or
 * UNKNOWN. getDefaultMessage supplies text when a constructor is not given any.
 */
package com.belrotix.zimmer.sms.planning;

public class SMSListCasesException extends Exception {
    public enum Code {
        INSUFFICIENT_PERMISSIONS,
        SMS_SURGEON_ID_NOT_SPECIFIED,
        SPECIFIED_SURGEON_DOES_NOT_EXIST,
        USER_CANNOT_ACCESS_SURGEON,
        START_DATE_NOT_SPECIFIED,
        END_DATE_NOT_SPECIFIED,
        INVALID_START_DATE_END_DATE_COMBO,
        UNKNOWN
    }

    /**
     * Assigned by every constructor path. It stays null only if null was passed in.
     */
    private Code code;

    public Code getCode() {
        return this.code;
    }

    public SMSListCasesException(Code code) {
        // With START_DATE_NOT_SPECIFIED the message becomes "startDate must be specified if
        // endDate was specified.".
        this(getDefaultMessage(code), code);
    }

    public SMSListCasesException(String message, Code code) {
        super(message);
        this.code = code;
    }

    public SMSListCasesException(String message, Throwable cause, Code code) {
        super(message, cause);
        this.code = code;
    }

    public SMSListCasesException(Throwable cause, Code code) {
        super(getDefaultMessage(code), cause);
        this.code = code;
    }

    public SMSListCasesException(SMSError error) {
        // Prefers the error's own message over the default wording. Only the numeric code is
        // translated.
        this(error.getMessage(), parseCode(error.getCode()));
    }

    public static Code parseCode(int code) {
        // Codes 0 to 3 match those of the account and template listing exceptions, and 4 to 6 add
        // the date checks. Any other number, for example 7 or -1, gives UNKNOWN.
        switch (code) {
            case 0:
                return Code.INSUFFICIENT_PERMISSIONS;
            case 1:
                return Code.SMS_SURGEON_ID_NOT_SPECIFIED;
            case 2:
                return Code.SPECIFIED_SURGEON_DOES_NOT_EXIST;
            case 3:
                return Code.USER_CANNOT_ACCESS_SURGEON;
            case 4:
                return Code.START_DATE_NOT_SPECIFIED;
            case 5:
                return Code.END_DATE_NOT_SPECIFIED;
            case 6:
                return Code.INVALID_START_DATE_END_DATE_COMBO;
            default:
                return Code.UNKNOWN;
        }
    }

    public static String getDefaultMessage(Code code) {
        // A null code returns an empty string before the switch is reached.
        if(code == null)
            return "";

        switch (code) {
            case INSUFFICIENT_PERMISSIONS:
                return "Insufficient permissions.";
            case SMS_SURGEON_ID_NOT_SPECIFIED:
                return "'smsSurgeonId' was not specified.";
            case SPECIFIED_SURGEON_DOES_NOT_EXIST:
                return "Specified surgeon does not exist.";
            case USER_CANNOT_ACCESS_SURGEON:
                return "User cannot access surgeon.";
            // These two cases cover a range given with only one bound: the missing start bound in
            // the first, the missing end bound in the second.
            case START_DATE_NOT_SPECIFIED:
                return "startDate must be specified if endDate was specified.";
            case END_DATE_NOT_SPECIFIED:
                return "endDate must be specified if startDate was specified.";
            // Covers a range whose start is not before its end.
            case INVALID_START_DATE_END_DATE_COMBO:
                return "startDate must be less than endDate.";
            default:
                return "";
        }
    }
}
