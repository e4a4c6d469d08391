package com.belrotix.zimmer.sms.planning;

/**
 * An error reported by the planning service: a numeric code, which each call's exception maps to
 * its own Code, and a message.
 */
public class SMSError {

	private final int code;

	private final String message;

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	/**
	 * Both fields are final, so an error cannot change once it is built.
	 */
	public SMSError(int code, String message) {
		this.code = code;
		this.message = message;
	}
}
