/*
 * Sends the request parameters as a URL-encoded form body in a POST. writeHeaders serializes the
 * parameters once and declares their byte count as Content-Length, and writeBody sends those same
 * bytes. writeFinished drops them so a later send serializes again. Callers cannot override the
 * content type or the length.
 */
package com.belrotix.zimmer.sms.planning.http;

import java.io.IOException;
import java.io.OutputStream;

public class HttpPostFormRequest extends HttpParameterizedRequest  {

	private byte[] serializedParameters;
	
	
	
	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}

	@Override
	public void setHeader(HttpHeader header, String value) {
		if (header == HttpHeader.CONTENT_TYPE || header == HttpHeader.CONTENT_LENGTH) return;
	
		super.setHeader(header, value);
	}

	public HttpPostFormRequest(String path) {
		super(path);
		super.setHeader(HttpHeader.CONTENT_TYPE, "application/x-www-form-urlencoded");
	}

	@Override
	protected void writeFinished() {
		serializedParameters = null;		
	}
	
	public static HttpPostFormRequest createAcceptCompression(String path) {
		final HttpPostFormRequest request = new HttpPostFormRequest(path);
		// Goes through the overridden setHeader, which lets Accept-Encoding pass.
		request.setHeader(HttpHeader.ACCEPT_ENCODING, "gzip,deflate");
		return request;
	}

	@Override
	protected void writeHeaders(HttpClient client, OutputStream output) throws IOException {
		super.writeHeaders(client, output);
		if (serializedParameters == null) serializedParameters = createURLEncoded(getParameters());		
		
		// If createURLEncoded returns null, the length is 0 and writeBody sends nothing.
		writeHeader(HttpHeader.CONTENT_LENGTH, serializedParameters == null ? "0" : Integer.toString(serializedParameters.length), output);
	}

	@Override
	protected void writeBody(OutputStream output,final byte[] buffer) throws IOException {
		if (serializedParameters != null) {
			output.write(serializedParameters);
		}
	}
	
}
