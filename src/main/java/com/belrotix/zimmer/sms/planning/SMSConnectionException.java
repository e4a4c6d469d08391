/*
 * SMSException subtype for connection failures; constructors pass message and cause straight to
 * SMSException, adding nothing.
 */
package com.belrotix.zimmer.sms.planning;

public class SMSConnectionException extends SMSException
{
	public SMSConnectionException()
	{
	}

	public SMSConnectionException(String message)
	{
		super(message);
	}

	public SMSConnectionException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public SMSConnectionException(Throwable cause)
	{
		super(cause);
	}
}
