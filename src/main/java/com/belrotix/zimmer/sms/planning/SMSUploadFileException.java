/*
 * Wraps an uploadFile failure in a Code decoded from an SMSError's int code. No constructor here
 * calls getDefaultMessage, so callers wanting readable text must pass a message or call it
 * themselves.
 */
package com.belrotix.zimmer.sms.planning;

/**
 * Represents an exception on the uploadFile method.
 * 
 * 
 */
@SuppressWarnings("serial")
public class SMSUploadFileException extends Exception {
	private Code code;

	public Code getCode() {
		return code;
	}

	/**
	 * Passes no message to Exception, so getMessage returns null rather than the default text.
	 */
	public SMSUploadFileException(Code code) {
		this.code = code;
	}

	/**
	 * Same as the (String, Code) constructor with its arguments swapped.
	 */
	public SMSUploadFileException(Code code, String message) {
		this(message, code);
	}

	public SMSUploadFileException(String message, Code code) {
		super(message);
		this.code = code;
	}

	public SMSUploadFileException(String message, Throwable cause, Code code) {
		super(message, cause);
		this.code = code;
	}

	public SMSUploadFileException(SMSError error) {
		this(error.getMessage(), parseCode(error.getCode()));
	}

	/**
	 * Both 0 and any unmatched number map to UNKNOWN; 1 through 7 follow the enum's declaration
	 * order, so 5 gives SIZE_EXCEEDED.
	 */
	public static Code parseCode(int code) {

		switch (code) {
		case 0:
			return Code.UNKNOWN;
		case 1:
			return Code.SESSION_ID_NOT_SPECIFIED;
		case 2:
			return Code.BAD_FILE_DATA_FIELD;
		case 3:
			return Code.FILE_NAME_NOT_SPECIFIED;
		case 4:
			return Code.INSUFFICIENT_PERMISSIONS;
		case 5:
			return Code.SIZE_EXCEEDED;
		case 6:
			return Code.COULD_NOT_CREATE_FILE;
		case 7:
			return Code.NO_SESSION;
		default:
			return Code.UNKNOWN;
		}
	}

	/**
	 * UNKNOWN reaches the default branch and reads "Internal server error."; only null gives an
	 * empty string.
	 */
	public static String getDefaultMessage(Code code) {
		if (code == null) {
			return "";
		}

		switch (code) {
		case SESSION_ID_NOT_SPECIFIED:
			return "sessionId was not specified.";
		case BAD_FILE_DATA_FIELD:
			return "Bad file data field.";
		case FILE_NAME_NOT_SPECIFIED:
			return "File name was not specified.";
		case INSUFFICIENT_PERMISSIONS:
			return "Insufficient permissions.";
		case SIZE_EXCEEDED:
			return "File exceeds maximum size allowed.";
		case COULD_NOT_CREATE_FILE:
			return "Could not create file.";
		case NO_SESSION:
			return "No session exists for the specified sessionId.";
		default:
			return "Internal server error.";
		}
	}

	public enum Code {
		UNKNOWN,
		SESSION_ID_NOT_SPECIFIED,
		BAD_FILE_DATA_FIELD,
		FILE_NAME_NOT_SPECIFIED,
		INSUFFICIENT_PERMISSIONS,
		SIZE_EXCEEDED,
		COULD_NOT_CREATE_FILE,
		NO_SESSION,
	}
}
