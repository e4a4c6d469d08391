/*
 * SMSException subtype for authorization failures; every constructor just forwards its message
 * and/or cause to SMSException, adding no state.
 */
package com.belrotix.zimmer.sms.planning;

public class SMSAuthorizationException extends SMSException
{
	public SMSAuthorizationException()
	{
	}

	public SMSAuthorizationException(String message)
	{
		super(message);
	}

	public SMSAuthorizationException(String message, Throwable cause)
	{
		super(message, cause);
	}

	public SMSAuthorizationException(Throwable cause)
	{
		super(cause);
	}
}
