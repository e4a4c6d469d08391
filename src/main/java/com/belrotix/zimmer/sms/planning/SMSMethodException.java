package com.belrotix.zimmer.sms.planning;

/**
 * A more meaningful spinoff of SMSException thrown when a the chain of commands
 * needed to carry out a method are interupted by an exception in one of the
 * commands.
 *
 */
@SuppressWarnings("serial")
public class SMSMethodException extends SMSException {
    /**
     * Thrown when one command in a chain of commands fails, so the cause usually carries the
     * underlying exception.
     */
    public SMSMethodException() {
        super();
    }

    public SMSMethodException(String message) {
        super(message);
    }

    public SMSMethodException(String message, Throwable cause) {
        super(message, cause);
    }

    public SMSMethodException(Throwable cause) {
        super(cause);
    }
}
