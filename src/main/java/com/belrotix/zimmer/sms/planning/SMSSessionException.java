package com.belrotix.zimmer.sms.planning;

/**
 * Exception thrown when a SMSSession is invalid or has expired.
 * 
 * 
 */
@SuppressWarnings("serial")
public class SMSSessionException extends RuntimeException {

	/**
	 * Unchecked, so it can pass through methods that declare only checked SMS exceptions.
	 */
	public SMSSessionException() {
		super();
	}

	public SMSSessionException(String message) {
		super(message);
	}

	public SMSSessionException(String message, Throwable cause) {
		super(message, cause);
	}

	public SMSSessionException(Throwable cause) {
		super(cause);
	}

}
