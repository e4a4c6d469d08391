/*
 * SMSException subtype for communication failures; each constructor only hands its message and/or
 * cause to the superclass.
 */
package com.belrotix.zimmer.sms.planning;

public class SMSCommunicationException extends SMSException
{
	public SMSCommunicationException()
	{
	}

	public SMSCommunicationException(String message)
	{
		super(message);
	}

	public SMSCommunicationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public SMSCommunicationException(Throwable cause)
	{
		super(cause);
	}
}
