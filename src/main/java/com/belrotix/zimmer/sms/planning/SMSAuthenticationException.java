/*
 * SMSException subtype for authentication failures; its four constructors only pass message and
 * cause through to the superclass.
 */
package com.belrotix.zimmer.sms.planning;

public class SMSAuthenticationException extends SMSException
{
	public SMSAuthenticationException()
	{
	}

	public SMSAuthenticationException(String message)
	{
		super(message);
	}

	public SMSAuthenticationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public SMSAuthenticationException(Throwable cause)
	{
		super(cause);
	}
}
