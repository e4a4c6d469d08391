/*
 * Builds a multipart/form-data POST whose body is the added parts in list order, each preceded by
 * a boundary line built from a random boundary. writeHeaders computes Content-Length by asking
 * every part for getLength, which also prepares each part's serialized headers. writeBody relies
 * on that, so the headers must be written first. This class owns Content-Type and Content-Length,
 * and caller attempts to set either are dropped. After the send, writeFinished lets each part
 * release what it holds.
 */
package com.belrotix.zimmer.sms.planning.http;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class HttpMultiPartRequest extends HttpRequest {
	
	/**
	 * Suffix after the last boundary: two dashes and CRLF, so the final line reads --boundary--.
	 */
	static final byte[] END = new byte[] { '-', '-', 0x0D, 0x0A };

	

	private final String boundary;
	private final String bodyBoundary;
	private final byte[] bodyBoundaryBytes;
	
	/**
	 * getParts returns this same list, so parts added or removed through it are measured and sent
	 * too.
	 */
	private final List<HttpPart> parts = new ArrayList<HttpPart>();
	
	public List<HttpPart> getParts() {
		return parts;
	}	
	
	
	public void addPart( HttpPart part){
		parts.add(part);
	}
	
	@Override
	public HttpMethod getHttpMethod() {
		return HttpMethod.POST;
	}
	
	
	public HttpMultiPartRequest(String path) {
		super(path);
		boundary = createBoundary();
		bodyBoundary = "--" + boundary;
		bodyBoundaryBytes = HttpUtils.encode(bodyBoundary);
		
		// Goes through super because this class's own setHeader drops Content-Type.
		super.setHeader(HttpHeader.CONTENT_TYPE, "multipart/form-data; boundary=" + boundary);
	}
	
	@Override
	protected void writeFinished() {
		// A failing part is swallowed so the remaining parts are still finished.
		for (final HttpPart part : parts) {
			try { part.writeFinished(); } catch (Throwable e) {}			
		}
	}
	

	@Override
	public void setHeader(HttpHeader header, String value) {
		if (header == HttpHeader.CONTENT_TYPE || header == HttpHeader.CONTENT_LENGTH) return;
	
		super.setHeader(header, value);
	}


	/**
	 * Example with one 120-byte part and the 58-byte boundary line: (58 + 2) + 120 + 58 + 4 = 242.
	 * The total is an int, so sizes past Integer.MAX_VALUE wrap.
	 */
	protected int calculateLength() throws IOException {		
		int length = 0;
		int boundaryLength = bodyBoundaryBytes.length + HttpUtils.CRLF.length;
		for (final HttpPart part : parts) {			
			length += boundaryLength;	// boundary +CRLF
			length += part.getLength();	// part length
		}
		length += bodyBoundaryBytes.length + END.length;	// closing boundary + -- + CRLF
		return length;
	}
	
	
	
	protected String createBoundary() {
		// Twenty-four dashes plus the 32 hex digits of a UUID without hyphens give 56 characters,
		// and the body line adds two more dashes.
		return "------------------------" + UUID.randomUUID().toString().replace("-", ""); // ~ 56 chars
	}

	
	public HttpTextPart addPart(String name, String value) {
		HttpTextPart part=new HttpTextPart(name, value);
		addPart(part);
		return part;
	}
	
	public HttpTextPart addPart(String name, String value, String contentType) {
		HttpTextPart part=new HttpTextPart(name, value, contentType);
		addPart(part);
		return part;
	}
	
	
	public HttpFileInputStreamPart addPart(String name, String fileName, File file) throws FileNotFoundException {
		HttpFileInputStreamPart part=HttpFileInputStreamPart.create(name, fileName, file);
		addPart(part);
		return part;
	}
	
	public HttpFileInputStreamPart addPart(String name, String fileName, File file, String contentType) throws FileNotFoundException {
		HttpFileInputStreamPart part=HttpFileInputStreamPart.create(name, fileName, file, contentType);
		addPart(part);
		return part;
	}
	
	public HttpInputStreamPart addPart(String name, String fileName, InputStream inputStream, long inputLength) {				
		// The factory takes fileName last here, and the part gets the default content type.
		HttpInputStreamPart part=HttpInputStreamPart.create( name,  inputStream,  inputLength, fileName) ;
		addPart(part);
		return part;
	}
	
	public HttpInputStreamPart addPart(String name, InputStream inputStream, long inputLength, String fileName, String contentType) {
		HttpInputStreamPart part=HttpInputStreamPart.create( name, fileName, inputStream,  inputLength, contentType) ;
		addPart(part);
		return part;
	}
	

	@Override
	protected void writeHeaders(HttpClient client, OutputStream output) throws IOException {
		super.writeHeaders(client, output);
		// Calling calculateLength here primes each part's cached length and header bytes before
		// writeBody uses them.
		writeHeader(HttpHeader.CONTENT_LENGTH, Integer.toString(calculateLength()), output);
	}


	@Override
	protected void writeBody(OutputStream output,final byte[] buffer) throws IOException {
		for (final HttpPart part : parts) {
			output.write(bodyBoundaryBytes);
			output.write(HttpUtils.CRLF);
			// Each part writes its headers, a blank line, its body and a CRLF, which matches the 4
			// extra bytes in HttpPart.getLength.
			part.write(output,buffer);
			output.flush();
		}
		output.write(bodyBoundaryBytes);  // closing boundary
		output.write(END);		
		output.flush();
	}

}
