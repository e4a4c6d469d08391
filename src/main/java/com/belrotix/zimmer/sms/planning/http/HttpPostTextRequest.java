/*
 * Posts one string as the UTF-8 request body. writeHeaders encodes the current value and declares
 * its byte count, writeBody sends those bytes, and writeFinished clears them. No Content-Type is
 * set here, and a caller's Content-Length is ignored.
 */
package com.belrotix.zimmer.sms.planning.http;

import java.io.IOException;
import java.io.OutputStream;

public class HttpPostTextRequest extends HttpRequest {
		
	private String value;	
	private byte[] serializedValue;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}
	
	@Override
	public void setHeader(HttpHeader header, String value) {
		if (header == HttpHeader.CONTENT_LENGTH) return;
		super.setHeader(header, value);
	}	

	public HttpPostTextRequest(String path, String value) {				
		super(path);		
		this.value = value;		
	}

	@Override
	protected void writeFinished() {		
		this.serializedValue = null;
	}

	@Override
	protected void writeHeaders(HttpClient client, OutputStream output) throws IOException {
		super.writeHeaders(client, output);
		if (value != null) {
			// Counts bytes, not characters: "é" is one character but two bytes, giving
			// Content-Length 2.
			serializedValue = value.getBytes("UTF-8"); 
		} else {
			// A null value declares length 0 and sends an empty body.
			serializedValue = null; 
		}
		
		writeHeader(HttpHeader.CONTENT_LENGTH, serializedValue == null ? "0" : Integer.toString(serializedValue.length), output);
	}

	@Override
	protected void writeBody(OutputStream output,final byte[] buffer) throws IOException {
		if (serializedValue != null) {
			output.write(serializedValue);			
		}
	}


}
