/*
 * SMSException subtype for bad requests; constructors forward message and cause unchanged to
 * SMSException and add no fields.
 */
package com.belrotix.zimmer.sms.planning;

public class SMSBadRequestException extends SMSException
{
	public SMSBadRequestException()
	{
	}

	public SMSBadRequestException(String message)
	{
		super(message);
	}

	public SMSBadRequestException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public SMSBadRequestException(Throwable cause)
	{
		super(cause);
	}
}
