/*
 * Adds an optional int responseCode to SMSException. Constructors without that argument leave it
 * at Java's default of 0, so getResponseCode cannot tell an absent code from a real 0.
 */
package com.belrotix.zimmer.sms.planning;

@SuppressWarnings("serial")
public class SMSSerializationException extends SMSException{
	private int responseCode;

	public int getResponseCode() {
		return responseCode;
	}
	
	
	public SMSSerializationException() {
		super();
	}

	public SMSSerializationException(String message) {
		super(message);
	}

	public SMSSerializationException(String message, Throwable cause) {
		super(message, cause);
	}

	public SMSSerializationException(Throwable cause) {
		super(cause);
	}
	
	/**
	 * No message or cause is passed on here, so only the code describes the failure.
	 */
	public SMSSerializationException(int responseCode) {
		super();
		this.responseCode = responseCode;
	}

	public SMSSerializationException(String message, int responseCode) {
		super(message);
		this.responseCode = responseCode;
	}

	public SMSSerializationException(String message, Throwable cause, int responseCode) {
		super(message, cause);
		this.responseCode = responseCode;
	}

	public SMSSerializationException(Throwable cause, int responseCode) {
		super(cause);
		this.responseCode = responseCode;
	}
}
