/*
 * Exception that carries an integer status code beside SMSException's optional message and cause.
 * The code is final and set by all four constructors, so getCode always returns the value given at
 * construction.
 */
package com.belrotix.zimmer.sms.planning;

public class SMSHttpStatusException extends SMSException {

    private final int code;
    public int getCode() {
        return code;
    }

    public SMSHttpStatusException(int code) {
        this.code = code;
    }

    public SMSHttpStatusException(String message, int code) {
        super(message);
        this.code = code;
    }

    public SMSHttpStatusException(String message, Throwable cause, int code) {
        super(message, cause);
        this.code = code;
    }

    public SMSHttpStatusException(Throwable cause, int code) {
        super(cause);
        this.code = code;
    }
}
