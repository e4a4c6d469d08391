package com.belrotix.zimmer.sms.planning.http;

/**
 * This exception represents the end of the response stream being reached.
 */
public class EndOfResponseException
	extends BaseIOException
{
	public EndOfResponseException()
	{
		super();		
	}

	/**
	 * @param message
	 */
	public EndOfResponseException(String message)
	{
		super(message);
	}

	/**
	 * @param message
	 * @param cause
	 */
	public EndOfResponseException(String message, Throwable cause)
	{
		// The cause is passed to the parent, so getCause returns it.
		super(message, cause);
	}

	/**
	 * @param cause
	 */
	public EndOfResponseException(Throwable cause)
	{
		// An empty message is used when only a cause is given.
		super("", cause);
	}
}
