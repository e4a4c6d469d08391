/*
 * Checked exception that tags a failed file download with a Code; it has no default messages, so
 * the code-only constructor leaves the message null.
 */
package com.belrotix.zimmer.sms.planning;

public class SMSDownloadFileException extends Exception
{
	public enum Code
	{
		UNKNOWN,
		NO_SESSION_ID,
		BAD_REQUEST,
		NO_FILE_ID,
		PERMISSION,
		FILE_NOT_FOUND,
	}

	private Code code;
	public Code getCode() { return code; }

	public SMSDownloadFileException(Code code)
	{
		this.code = code;
	}

	public SMSDownloadFileException(String message, Code code)
	{
		super(message);
		this.code = code;
	}

	public SMSDownloadFileException(String message, Throwable cause, Code code)
	{
		super(message, cause);
		this.code = code;
	}
}
