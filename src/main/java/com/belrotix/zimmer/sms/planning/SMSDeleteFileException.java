/*
 * Checked exception that records, as a Code, why a file deletion failed. When built from an
 * SMSError, the error's message is kept and its integer code is mapped through parseCode.
 */
package com.belrotix.zimmer.sms.planning;

public class SMSDeleteFileException extends Exception
{
	public enum Code
	{
		INSUFFICIENT_PERMISSIONS,
		SMS_FILE_ID_NOT_SPECIFIED,
		USER_CANNOT_ACCESS_FILE,
		USER_CANNOT_ACCESS_FILES_FOR_THIS_TEMPLATE,
		UNKNOWN
	}

	private Code code;
	public Code getCode() { return code; }

	/**
	 * Sets only the code; getDefaultMessage is not called here, so the message stays null.
	 */
	public SMSDeleteFileException(Code code)
	{
		this.code = code;
	}

	public SMSDeleteFileException(String message, Code code)
	{
		super(message);
		this.code = code;
	}

	public SMSDeleteFileException(String message, Throwable cause, Code code)
	{
		super(message, cause);
		this.code = code;
	}

	public SMSDeleteFileException(SMSError error)
	{
		this(error.getMessage(), parseCode(error.getCode()));
	}

	/**
	 * Ids follow the enum order, e.g. 2 gives USER_CANNOT_ACCESS_FILE; negative or larger values
	 * give UNKNOWN.
	 */
	public static Code parseCode(int code)
	{
		switch (code)
		{
			case 0:
				return Code.INSUFFICIENT_PERMISSIONS;

			case 1:
				return Code.SMS_FILE_ID_NOT_SPECIFIED;

			case 2:
				return Code.USER_CANNOT_ACCESS_FILE;

			case 3:
				return Code.USER_CANNOT_ACCESS_FILES_FOR_THIS_TEMPLATE;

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
				return "Insufficient permissions";

			case SMS_FILE_ID_NOT_SPECIFIED:
				return "'smsFileId' was not specified.";

			case USER_CANNOT_ACCESS_FILE:
				return "User cannot access file.";

			case USER_CANNOT_ACCESS_FILES_FOR_THIS_TEMPLATE:
				return "User cannot access files for this template.";

			// Here UNKNOWN maps to a non-empty generic text, while null still yields an empty
			// string.
			default:
				return "Internal server error.";
		}
	}
}
