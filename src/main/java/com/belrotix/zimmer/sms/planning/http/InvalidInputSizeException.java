/*
 * Signals that a body stream ended before the length already declared for it; the stream writers
 * throw it after copying what they read.
 */
package com.belrotix.zimmer.sms.planning.http;

public class InvalidInputSizeException extends BaseIOException {
	
	public InvalidInputSizeException() {		
	}	
	
	public InvalidInputSizeException(String message) {		
		super(message);
	}
	
	public InvalidInputSizeException(String message, Throwable cause) {		
		super(message, cause);
	}
	
	public InvalidInputSizeException(Throwable cause) {		
		// Passes an empty message when only a cause is given.
		super("", cause);
	}

}
