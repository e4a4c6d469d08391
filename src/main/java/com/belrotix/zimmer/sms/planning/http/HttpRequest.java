package com.belrotix.zimmer.sms.planning.http;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An HTTP/1.1 request to the path of its HttpClient's host: the request line, the headers, a blank
 * line and the body, written by HttpConnection onto its socket.
 */
public abstract class HttpRequest {

	private final String path;

	/**
	 * Setting a header again replaces its value and keeps its first position.
	 */
	private final Map<HttpHeader, String> headers = new LinkedHashMap<HttpHeader, String>();

	public String getPath() {
		return path;
	}

	public abstract HttpMethod getHttpMethod();

	protected HttpRequest(String path) {
		this.path = path;
	}

	public void setHeader(HttpHeader header, String value) {
		headers.put(header, value);
	}

	/**
	 * Writes "METHOD path HTTP/1.1" and CRLF.
	 */
	protected void writeRequestLine(OutputStream output) throws IOException {
		output.write(HttpUtils.encode(getHttpMethod().name() + " " + path + " HTTP/1.1\r\n"));
	}

	/**
	 * Writes the client's Host header and the headers set on this request; subclasses add the
	 * headers of their body.
	 */
	protected void writeHeaders(HttpClient client, OutputStream output) throws IOException {
		// HTTP/1.1 requires a Host header. The client's prebuilt bytes are written first, before
		// this request's own headers.
		output.write(client.hostHeaderBytes);
		HttpUtils.writeHeaders(headers, output);
	}

	protected void writeHeader(HttpHeader header, String value, OutputStream output) throws IOException {
		HttpUtils.writeHeader(header, HttpUtils.encode(value), output);
	}

	protected abstract void writeBody(OutputStream output, final byte[] buffer) throws IOException;

	/**
	 * Called once the request was written, to let go of what the body held.
	 */
	protected void writeFinished() {
	}

	/**
	 * The order is fixed by HTTP: request line, headers, empty line, body. The flush comes before
	 * writeFinished, so the body lets go of its data only after everything was sent.
	 */
	void write(HttpClient client, OutputStream output, byte[] buffer) throws IOException {
		writeRequestLine(output);
		writeHeaders(client, output);
		output.write(HttpUtils.CRLF);
		writeBody(output, buffer);
		output.flush();
		writeFinished();
	}
}
