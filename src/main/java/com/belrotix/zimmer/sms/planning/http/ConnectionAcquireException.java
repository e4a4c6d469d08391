/*
 * The IOException HttpClient throws when no pooled connection arrives within the wait timeout; it
 * keeps its own cause, which getCause returns.
 */
package com.belrotix.zimmer.sms.planning.http;

public class ConnectionAcquireException
	extends BaseIOException
{
	
	private Throwable cause;
	
	
	@Override
	public Throwable getCause()
	{
		return cause;
	}

	public ConnectionAcquireException()
	{
		super();
	}

	/**
	 * 
	 * @param message
	 */
	public ConnectionAcquireException(String message)
	{
		super(message);
		
	}
	
	/**
	 * 
	 * @param message
	 * @param cause
	 */
	public ConnectionAcquireException(String message, Throwable cause)
	{
		super(message);
		this.cause = cause;
	}
	
	
	/**
	 * 
	 * @param cause
	 */
	public ConnectionAcquireException(Throwable cause)
	{
		// Hands the cause to BaseIOException and also stores it here, so both getCause methods
		// return it.
		super("", cause);
		this.cause = cause;
	}	
}
