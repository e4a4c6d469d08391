package com.belrotix.zimmer.sms.planning.http;

/**
 * The HTTP methods a request can use; the name is sent in the request line.
 */
public enum HttpMethod
{
	/**
	 * name() is written into the request line as it stands, so each constant must be spelled
	 * exactly as sent on the wire.
	 */
	GET,
	POST
}
