/*
 * Base for one multipart section: it holds a field name, an optional content type and extra
 * headers, and leaves the body to subclasses through writeBody and getBodyLength. getLength must
 * run before write. Its first call builds the Content-Disposition and Content-Type bytes and
 * serializes the custom headers, then caches the total size. writeHeaders writes only what that
 * step prepared. The total is kept after the first call, so later header or body changes do not
 * alter it.
 */
package com.belrotix.zimmer.sms.planning.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public abstract class HttpPart {
	
	/**
	 * Stays null until getLength fills this and the byte form.
	 */
	private String contentDisposition;
	private byte[] contentDispositionBytes;
	private String contentType;
	private byte[] contentTypeBytes;
	
	public String getContentType() {
		return contentType;
	}


	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	
	private final String name;
	/**
	 * -1 means not yet computed; getLength replaces it with the cached total.
	 */
	private int length = -1;
	
	public String getName() {
		return name;
	}
	
	
	protected HttpPart(String name){
		// " a " is trimmed to "a"; a null or blank name becomes empty and is caught only when
		// assertions are enabled.
		this.name = name == null ? "" : name.trim();
		assert this.name.length() > 0 : "name must be specified.";
	}
	
	protected HttpPart(String name,String contentType){
		this.name = name == null ? "" : name.trim();
		assert this.name.length() > 0 : "name must be specified.";
		this.contentType=contentType;
	}

	private Map<HttpHeader, String> headers;
	/**
	 * Keys are byte arrays, which compare by identity, so two distinct arrays with equal content
	 * count as separate entries.
	 */
	private Map<byte[], byte[]> headersSerialized;	

	public Map<HttpHeader, String> getHeaders() {
		if (headers == null ) headers = new HashMap<HttpHeader,String>();		
		return headers;
	}	
	
	public Map<byte[],byte[]> getHeadersSerialized() {
		if (headersSerialized == null ) headersSerialized = new HashMap<byte[],byte[]>();		
		return headersSerialized;
	}
	
	public void putHeader(HttpHeader name, String value) {
		// Disposition and content type come from createContentDisposition and the contentType
		// field, so values given here are skipped.
		if (name == HttpHeader.CONTENT_DISPOSITION || name == HttpHeader.CONTENT_TYPE) return;	// ignore 		
		getHeaders().put(name, value);		
	}	
	
	public String getHeader(HttpHeader header) {
		return getHeaders().get(header);		
	}
	
	public String removeHeader(HttpHeader header) {
		return getHeaders().remove(header);
	}	
	
	protected String createContentDisposition() {
		return "form-data; name=\"" + name + "\"";
	}

	
	abstract protected void writeBody(OutputStream output,final byte[] buffer) throws IOException;

	
	protected abstract long getBodyLength() throws IOException;
	
	
	
	/**
	 * Does nothing by default; a subclass that holds a resource overrides this to release it after
	 * sending.
	 */
	void writeFinished() throws IOException {};

	
	/**
	 * Returns the length for the part
	 * @return
	 */
	public final int getLength()  throws IOException {
		if (length == -1) {
			contentDisposition = createContentDisposition();
			assert contentDisposition != null : "name must be set.";
			contentDispositionBytes = HttpUtils.encode(contentDisposition);
			if (contentType!=null)
				contentTypeBytes=HttpUtils.encode(contentType);			
			// Each header counts name, ": ", value and CRLF; the body follows, then 4 bytes for
			// the blank line and the trailing CRLF.
			length = HttpUtils.calculateHeaderLength(HttpHeader.CONTENT_DISPOSITION, contentDispositionBytes);	// content disposition length
			if(contentTypeBytes!=null)
				length+= HttpUtils.calculateHeaderLength(HttpHeader.CONTENT_TYPE, contentTypeBytes);
			length += this.getHeaderLength();	// custom header lengths
			// A stream part's long body length is narrowed into this int total.
			length += this.getBodyLength();	// body length			
			length += 4;	// CRLFx2 between body and next part
		}
		return length;
	}
	
	
	/**
	 * The length required for the headers of the part
	 * @return
	 */
	public int getHeaderLength() throws IOException {
		int length = 0;
		if (headers != null && !headers.isEmpty()) {
			for (Map.Entry<HttpHeader, String> header : headers.entrySet()) {
				byte[] name = header.getKey().getSerialized();
				// A null header value throws NullPointerException here. UTF-8 matches the encoding
				// that HttpUtils.encode uses elsewhere.
				byte[] value = header.getValue().getBytes("UTF-8");
				
				length += HttpUtils.calculateHeaderLength(name, value);
				// writeHeaders writes this serialized map, not headers.
				getHeadersSerialized().put(name, value);
			}
		}
		return length;
	}

	public void write(OutputStream output,final byte[] buffer) throws IOException {
		
		this.writeHeaders(output);
		output.write(HttpUtils.CRLF);
		this.writeBody(output,buffer);
		output.write(HttpUtils.CRLF);
	}

	
	protected void writeHeaders(OutputStream output) throws IOException {
		// Depends on getLength having set contentDispositionBytes; before that call they are null.
		HttpUtils.writeHeader(HttpHeader.CONTENT_DISPOSITION, contentDispositionBytes, output);
		if(contentTypeBytes!=null){
			HttpUtils.writeHeader(HttpHeader.CONTENT_TYPE, contentTypeBytes, output);
		}
		if (this.headersSerialized != null) {
			for (Map.Entry<byte[],byte[]> entry : this.headersSerialized.entrySet()) {
				HttpUtils.writeHeader(entry.getKey(), entry.getValue(), output);
			}
		}
	}
	
}
