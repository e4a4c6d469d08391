package com.belrotix.zimmer.sms.planning.http;

/**
 * Thrown when a response's status line or headers cannot be parsed.
 */
public class BadResponseException extends BaseIOException {

	/**
	 * Carries only a message; there is no underlying cause to chain.
	 */
	public BadResponseException(String message) {
		super(message);
	}
}
