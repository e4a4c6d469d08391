/*
 * An IOException that keeps its cause in its own field, which getCause returns; constructors
 * taking no cause leave it null.
 */
package com.belrotix.zimmer.sms.planning.http;

import java.io.IOException;

public class BaseIOException
	extends IOException
{
	
	private Throwable cause;
	
	
	@Override
	public Throwable getCause()
	{
		return cause;
	}

	public BaseIOException()
	{
		super();
	}

	/**
	 * 
	 * @param message
	 */
	public BaseIOException(String message)
	{
		super(message);
		
	}
	
	/**
	 * 
	 * @param message
	 * @param cause
	 */
	public BaseIOException(String message, Throwable cause)
	{
		super(message);
		this.cause = cause;
	}
	
	
	/**
	 * 
	 * @param cause
	 */
	public BaseIOException(Throwable cause)
	{
		// The message becomes an empty string, not the cause's text.
		this("", cause);
	}	
}
