/*
 * GET request whose parameters are put into the request line and which sends no body.
 */
package com.belrotix.zimmer.sms.planning.http;

import java.io.IOException;
import java.io.OutputStream;

public class HttpGetRequest extends HttpParameterizedRequest {

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.GET;
	}

	public HttpGetRequest(final String path) {
		super(path);
	}

	/**
	 * Asks for gzip or deflate bodies, the two compressions HttpConnection unwraps when reading
	 * responses.
	 */
	public static HttpGetRequest createAcceptCompression(final String path) {
		final HttpGetRequest request = new HttpGetRequest(path);
		request.setHeader(HttpHeader.ACCEPT_ENCODING, "gzip,deflate");
		return request;
	}

	/**
	 * @see com.belrotix.zimmer.sms.planning.http.HttpParameterizedRequest#writeRequestLine(java.io.OutputStream)
	 */
	@Override
	protected void writeRequestLine(final OutputStream output) throws IOException {
		// The parameters go into the request line because a GET sends no body to carry them.
		output.write(createRequestLine(getParameters()));
	}

	/**
	 * @see com.belrotix.zimmer.sms.planning.http.HttpRequest#writeBody(java.io.OutputStream, byte[])
	 */
	@Override
	protected void writeBody(final OutputStream output, final byte[] readBuffer)
			throws IOException {
		/* nothing to do. */
	}

}
