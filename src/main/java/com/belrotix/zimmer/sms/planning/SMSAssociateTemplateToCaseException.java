/*
 * Checked exception that carries a Code saying why associating a template with a case failed. A
 * code can come directly from a caller or from an SMSError, whose integer code parseCode maps by
 * position 0–5, with anything else becoming UNKNOWN. When only a code is given, getDefaultMessage
 * supplies the text.
 */
package com.belrotix.zimmer.sms.planning;

public class SMSAssociateTemplateToCaseException extends Exception
{
	public enum Code
	{
		INSUFFICIENT_PERMISSIONS,
		SMS_TEMPLATE_ID_NOT_SPECIFIED,
		SMS_CASE_ID_NOT_SPECIFIED,
		TEMPLATE_DOES_NOT_EXIST,
		USER_CANNOT_ACCESS_SURGEON,
		CASE_DOES_NOT_EXIST,
		UNKNOWN
	}

	private Code code;
	public Code getCode() { return code; }

	public SMSAssociateTemplateToCaseException(Code code)
	{
		this(getDefaultMessage(code), code);
	}

	public SMSAssociateTemplateToCaseException(String message, Code code)
	{
		super(message);
		this.code = code;
	}

	public SMSAssociateTemplateToCaseException(String message, Throwable cause, Code code)
	{
		super(message, cause);
		this.code = code;
	}

	public SMSAssociateTemplateToCaseException(Throwable cause, Code code)
	{
		super(getDefaultMessage(code), cause);
		this.code = code;
	}

	/**
	 * Keeps the error's own message rather than the default text; only the integer code is
	 * translated, e.g. 3 becomes TEMPLATE_DOES_NOT_EXIST.
	 */
	public SMSAssociateTemplateToCaseException(SMSError error)
	{
		this(error.getMessage(), parseCode(error.getCode()));
	}

	public static Code parseCode(int code)
	{
		switch (code)
		{
			case 0:
				return Code.INSUFFICIENT_PERMISSIONS;

			case 1:
				return Code.SMS_TEMPLATE_ID_NOT_SPECIFIED;

			case 2:
				return Code.SMS_CASE_ID_NOT_SPECIFIED;

			case 3:
				return Code.TEMPLATE_DOES_NOT_EXIST;

			case 4:
				return Code.USER_CANNOT_ACCESS_SURGEON;

			case 5:
				return Code.CASE_DOES_NOT_EXIST;

			default:
				return Code.UNKNOWN;
		}
	}

	public static String getDefaultMessage(Code code)
	{
		// Null and UNKNOWN both yield an empty message rather than throwing.
		if (code == null)
		{
			return "";
		}

		switch (code)
		{
			case INSUFFICIENT_PERMISSIONS:
				return "Insufficient permissions.";

			case SMS_TEMPLATE_ID_NOT_SPECIFIED:
				return "smsTemplateId was not specified.";

			case SMS_CASE_ID_NOT_SPECIFIED:
				return "smsCaseId was not specified.";

			case TEMPLATE_DOES_NOT_EXIST:
				return "Template does not exist.";

			case USER_CANNOT_ACCESS_SURGEON:
				return "User cannot access surgeon.";

			case CASE_DOES_NOT_EXIST:
				return "Case does not exist.";

			default:
				return "";
		}
	}
}
