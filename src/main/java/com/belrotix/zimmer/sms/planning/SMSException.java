package com.belrotix.zimmer.sms.planning;

/**
 * Base of the checked exceptions the planning client throws for failures that are not particular
 * to one call.
 */
@SuppressWarnings("serial")
public class SMSException extends Exception {

	public SMSException() {
		super();
	}

	public SMSException(String message) {
		super(message);
	}

	/**
	 * Use this form to keep the underlying failure, such as an IOException, as the cause.
	 */
	public SMSException(String message, Throwable cause) {
		super(message, cause);
	}

	public SMSException(Throwable cause) {
		super(cause);
	}
}
