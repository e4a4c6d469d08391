package com.belrotix.zimmer.sms.planning.http;

/**
 * Thrown by HttpClient when a connection is asked for after the client was closed.
 */
public class ClosedException extends BaseIOException {

	public ClosedException() {
	}

	public ClosedException(String message) {
		super(message);
	}
}
