/*
 * Transfer encodings a response can declare; HttpResponse.hasContent checks only for CHUNKED.
 */
package com.belrotix.zimmer.sms.planning.http;

public enum TransferEncoding {
	CHUNKED,
	COMPRESS,
	DEFLATE,
	GZIP,	
	IDENTITY;
}
