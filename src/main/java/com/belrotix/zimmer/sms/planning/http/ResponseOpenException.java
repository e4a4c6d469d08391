/*
 * Carries a message and an optional cause through BaseIOException; the cause-only constructor
 * passes an empty message.
 */
package com.belrotix.zimmer.sms.planning.http;

public class ResponseOpenException extends BaseIOException {

	public ResponseOpenException() {		
	}	
	
	public ResponseOpenException(String message) {		
		super(message);
	}
	
	public ResponseOpenException(String message, Throwable cause) {		
		super(message, cause);
	}
	
	public ResponseOpenException(Throwable cause) {		
		super("", cause);
	}


}
