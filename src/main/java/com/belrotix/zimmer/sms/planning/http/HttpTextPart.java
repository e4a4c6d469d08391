/*
 * Multipart field whose body is a string sent as UTF-8. getBodyLength encodes and caches the
 * value, and writeBody writes that cache. getBodyLength must therefore run first, which
 * HttpPart.getLength arranges.
 */
package com.belrotix.zimmer.sms.planning.http;

import java.io.IOException;
import java.io.OutputStream;

public class HttpTextPart extends  HttpPart {

	private String value;	
	private byte[] serializedValue;
	
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
		// Clearing the cache makes the next getBodyLength encode the new value.
		this.serializedValue = null;
	}

		
	public HttpTextPart(String name, String value) {
		super(name);
		this.value = value;
	}

	public HttpTextPart(String name, String value,String contentType) {
		super(name,contentType);
		this.value = value;
	}
	

	@Override
	protected void writeBody(OutputStream output,final byte[] buffer) throws IOException {
		if (serializedValue != null) output.write(serializedValue);
	}

	@Override
	protected long getBodyLength() throws IOException {
		if (serializedValue == null) {
			// A null value and an empty value both give no body and a length of 0.
			this.serializedValue = value == null || value.length() == 0 ? null : value.getBytes("UTF-8");
		}		
		return serializedValue == null ? 0 : serializedValue.length;
	}	
	
	
	
	
}
