/*
 * Wraps a logout failure with a Code. Numeric error codes are turned into that Code, and a default
 * message is chosen when none is given. The SMSError constructor keeps the error's own message
 * instead.
 */
package com.belrotix.zimmer.sms.planning;

/**
 * Represents an exception on the logout method.
 * 
 * 
 */
@SuppressWarnings("serial")
public class SMSLogoutException extends Exception {
	private Code code;

	public Code getCode() {
		return code;
	}

	public SMSLogoutException(Code code) {
		this(getDefaultMessage(code), code);
	}

	public SMSLogoutException(String message, Code code) {
		super(message);
		this.code = code;
	}

	public SMSLogoutException(String message, Throwable cause, Code code) {
		super(message, cause);
		this.code = code;
	}

	public SMSLogoutException(Throwable cause, Code code) {
		super(getDefaultMessage(code), cause);
		this.code = code;
	}

	public SMSLogoutException(SMSError error) {
		this(error.getMessage(), parseCode(error.getCode()));
	}

	/**
	 * Only 0 maps to INVALID_SESSION; any other number, such as 3 or -1, becomes UNKNOWN.
	 */
	public static Code parseCode(int code) {

		switch (code) {
		case 0:
			return Code.INVALID_SESSION;
		default:
			return Code.UNKNOWN;
		}
	}

	/**
	 * Null and UNKNOWN both yield an empty string.
	 */
	public static String getDefaultMessage(Code code) {
		if (code == null) {
			return "";
		}

		switch (code) {
		case INVALID_SESSION:
			return "invalid session.";
		default:
			return "";
		}
	}

	public enum Code {
		INVALID_SESSION, UNKNOWN
	}

}
