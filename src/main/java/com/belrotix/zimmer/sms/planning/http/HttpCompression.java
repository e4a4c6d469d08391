/*
 * Two compression choices, GZIP and DEFLATE, as named constants.
 */
package com.belrotix.zimmer.sms.planning.http;

public enum HttpCompression
{
	GZIP,
	DEFLATE
}
