/*
 * Checked exception carrying a Code for a failed template deletion. The message comes from the
 * caller, from getDefaultMessage when only a code is given, or from an SMSError, whose integer
 * code parseCode maps 0–2 and sends anything else to UNKNOWN.
 */
package com.belrotix.zimmer.sms.planning;

public class SMSDeleteTemplateException extends Exception
{
	public enum Code
	{
		INSUFFICIENT_PERMISSIONS,
		SMS_TEMPLATE_ID_NOT_SPECIFIED,
		USER_CANNOT_ACCESS_SURGEON,
		UNKNOWN
	}

	private Code code;
	public Code getCode() { return code; }

	public SMSDeleteTemplateException(Code code)
	{
		this(getDefaultMessage(code), code);
	}

	public SMSDeleteTemplateException(String message, Code code)
	{
		super(message);
		this.code = code;
	}

	public SMSDeleteTemplateException(String message, Throwable cause, Code code)
	{
		super(message, cause);
		this.code = code;
	}

	/**
	 * Uses the default text for the code while keeping the cause for the stack trace.
	 */
	public SMSDeleteTemplateException(Throwable cause, Code code)
	{
		super(getDefaultMessage(code), cause);
		this.code = code;
	}

	public SMSDeleteTemplateException(SMSError error)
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
				return Code.USER_CANNOT_ACCESS_SURGEON;

			default:
				return Code.UNKNOWN;
		}
	}

	public static String getDefaultMessage(Code code)
	{
		if (code == null)
		{
			return "";
		}

		switch (code)
		{
			case INSUFFICIENT_PERMISSIONS:
				return "Insufficient permissions.";

			case SMS_TEMPLATE_ID_NOT_SPECIFIED:
				// This text states that a template id must be positive; null and UNKNOWN codes
				// fall to an empty string.
				return "'smsTemplateId' must be specified and must be greater than 0.";

			case USER_CANNOT_ACCESS_SURGEON:
				return "User cannot access surgeon.";

			default:
				return "";
		}
	}
}
