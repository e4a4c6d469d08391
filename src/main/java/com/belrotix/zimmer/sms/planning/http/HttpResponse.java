/*
 * Holds a parsed response: status, headers, connection and encoding flags, and the body stream,
 * all filled in through setters. The body can be read once through consumeContent or a
 * writeContent method. Each of these reads to end of stream and then closes content, even if
 * reading fails. hasContent decides from the length and transfer encoding whether a body is
 * expected.
 */
package com.belrotix.zimmer.sms.planning.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class HttpResponse {

	
	private int statusCode;
	private String statusMessage;
	private long contentLength;
	private boolean closeConnection;
	private HttpCompression compression;
	private TransferEncoding transferEncoding;	
	/**
	 * One value per header; putHeader replaces an earlier one.
	 */
	private final Map<HttpHeader, String> headers = new HashMap<HttpHeader, String>();
	
	private InputStream content;
	
	public int getStatusCode() {
		return statusCode;
	}
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}
	public String getStatusMessage() {
		return statusMessage;
	}
	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
	public long getContentLength() {
		return contentLength;
	}
	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}
	
	public Map<HttpHeader, String> getHeaders() {
		return this.headers;
	}
	
	public String getHeader(HttpHeader header) {
		return this.headers.get(header);
	}

	public void putHeader(HttpHeader header, String value) {
		this.headers.put(header, value);
	}
	
	public String removeHeader(HttpHeader header) {
		return this.headers.remove(header);
	}	
	
	
	/**
	 * Indicates whether we should close the socket or not
	 * @return
	 */
	public boolean isCloseConnection() {
		return closeConnection;
	}
	
	public void setCloseConnection(boolean closeConnection) {
		this.closeConnection = closeConnection;
	}
	
	public HttpCompression getCompression() {
		return compression;
	}
	
	public void setCompression(HttpCompression compression) {
		this.compression = compression;
	}
	
	public TransferEncoding getTransferEncoding() {
		return transferEncoding;
	}
	public void setTransferEncoding(TransferEncoding transferEncoding) {
		this.transferEncoding = transferEncoding;
	}
	public InputStream getContent() {
		return content;
	}
	public void setContent(InputStream content) {
		this.content = content;
	}
	
	
	
	
	public boolean hasContent() {
		// Chunked responses count as having content even with contentLength 0; a stream with
		// length 0 and no chunking counts as empty.
		return(this.content != null && this.contentLength > 0) || this.transferEncoding == TransferEncoding.CHUNKED;
	}
	
	
	public void consumeContent() throws IOException {
		// Allocates a fresh 4096-byte buffer on each call; the buffer overload lets callers reuse
		// one.
		consumeContent(new byte[4096]);
	}
	
	public void consumeContent(final byte[] buffer) throws IOException {
		try {
			// Drains the rest of the body and discards it; content must not be null.
			while (content.read(buffer) > -1) {}
		} finally {
			try { content.close(); } catch (Throwable e) {}
		}
	}
	
	public void writeContent(Writer writer) throws IOException {
		writeContent(writer, new byte[4096]);
	}	
	
	public void writeContent(Writer writer, final byte[] buffer) throws IOException {
		try {
			// The bytes are collected and decoded as UTF-8 at once, so a multibyte character
			// split across two reads stays whole.
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			int len;
			while ((len = content.read(buffer)) > -1) {
				if (len > 0) bytes.write(buffer, 0, len);				
			}
			// The whole body is held in memory before it is appended to the writer.
			writer.append(bytes.toString("UTF-8"));
		} finally {
			try { content.close(); } catch (Throwable e) {}
		}
	}

		
	public void writeContent(OutputStream output) throws IOException {
		writeContent(output, new byte[4096]);
	}	
		
	public void writeContent(OutputStream output, final byte[] buffer) throws IOException {
		try {
			int len;
			while ((len = content.read(buffer)) > -1) {
				if (len > 0) output.write(buffer, 0, len);
			}
		} finally {
			try { content.close(); } catch (Throwable e) {}
		}
	}
	
	public void close() throws IOException {
		// Unlike the read methods, a close failure propagates here; without a body this does
		// nothing.
		if(content != null) content.close();
	}
	
}
