/*
 * Carries a saveTemplate failure as a Code. Numeric codes from an SMSError go through parseCode.
 * Constructors given only a Code take their message from getDefaultMessage, while the SMSError
 * constructor keeps the error's message.
 */
package com.belrotix.zimmer.sms.planning;

/**
 * Represents an exception on the saveTemplate method.
 * 
 * 
 */
@SuppressWarnings("serial")
public class SMSSaveTemplateException extends Exception {

	private Code code;

	public Code getCode() {
		return code;
	}

	/**
	 * The message comes from getDefaultMessage, so UNKNOWN or null gives an empty message.
	 */
	public SMSSaveTemplateException(Code code) {
		this(getDefaultMessage(code), code);
	}

	public SMSSaveTemplateException(String message, Code code) {
		super(message);
		this.code = code;
	}

	public SMSSaveTemplateException(String message, Throwable cause, Code code) {
		super(message, cause);
		this.code = code;
	}

	public SMSSaveTemplateException(Throwable cause, Code code) {
		super(getDefaultMessage(code), cause);
		this.code = code;
	}

	public SMSSaveTemplateException(SMSError error) {
		this(error.getMessage(), parseCode(error.getCode()));
	}

	/**
	 * Codes 0 through 5 match the enum's declaration order through explicit cases, so reordering
	 * the enum does not change parsing; anything else, such as 6 or -1, gives UNKNOWN.
	 */
	public static Code parseCode(int code) {

		switch (code) {
		case 0:
			return Code.INSUFFICIENT_PERMISSIONS;
		case 1:
			return Code.INVALID_SESSION;
		case 2:
			return Code.SURGEON_ID_NOT_SPECIFIED;
		case 3:
			return Code.USER_CANNOT_ACCESS_SURGEON;
		case 4:
			return Code.PATIENT_LAST_NAME_OR_ID_NOT_SPECIFIED;
		case 5:
			return Code.SMS_TEMPLATE_ID_NOT_VALID_TEMPLATE;
		default:
			return Code.UNKNOWN;
		}
	}

	/**
	 * Messages name the request fields involved; null and UNKNOWN give an empty string.
	 */
	public static String getDefaultMessage(Code code) {
		if (code == null) {
			return "";
		}

		switch (code) {
		case INSUFFICIENT_PERMISSIONS:
			return "Insufficient permissions.";
		case INVALID_SESSION:
			return "Invalid session.";
		case SURGEON_ID_NOT_SPECIFIED:
			return "'smsSurgeonId' was not specified.";
		case USER_CANNOT_ACCESS_SURGEON:
			return "User cannot access surgeon.";
		case PATIENT_LAST_NAME_OR_ID_NOT_SPECIFIED:
			return "'patient_last_name' or 'patient_id' was not specified.";
		case SMS_TEMPLATE_ID_NOT_VALID_TEMPLATE:
			return "'smsTemplateId' is not a valid template.";
		default:
			return "";
		}
	}

	public enum Code {
		INSUFFICIENT_PERMISSIONS, INVALID_SESSION, SURGEON_ID_NOT_SPECIFIED, USER_CANNOT_ACCESS_SURGEON, PATIENT_LAST_NAME_OR_ID_NOT_SPECIFIED, SMS_TEMPLATE_ID_NOT_VALID_TEMPLATE, UNKNOWN
	}
}
