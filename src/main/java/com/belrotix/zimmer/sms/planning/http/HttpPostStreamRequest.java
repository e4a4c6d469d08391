package com.belrotix.zimmer.sms.planning.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * POST that streams a body of a length known in advance, up to Integer.MAX_VALUE bytes.
 */
public class HttpPostStreamRequest  extends HttpRequest {
	
	private final InputStream input;	
	private final int inputLength;

	public InputStream getInput() {
		return input;
	}

	public int getInputLength() {
		return inputLength;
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

	public HttpPostStreamRequest(String path, InputStream input, int inputLength) {				
		super(path);
		
		assert input != null : "input must be specified.";
		assert inputLength > -1 : "inputLength must be 0 or greater.";
		
		this.input = input;
		this.inputLength = inputLength;		
	}

	@Override
	protected void writeFinished() {		
		try { input.close(); } catch (Throwable e) {}
	}

	@Override
	protected void writeHeaders(HttpClient client, OutputStream output) throws IOException {
		super.writeHeaders(client, output);
		
		writeHeader(HttpHeader.CONTENT_LENGTH, Integer.toString(inputLength), output);
	}

	@Override
	protected void writeBody(OutputStream output,final byte[] buffer) throws IOException {
		// A zero length never reads the stream, and no more than inputLength bytes are read, so
		// extra bytes in it are ignored.
		if (inputLength > 0) {
								
			int len = 0;
			int bytesRead = 0;
			while (bytesRead < inputLength && (len = input.read(buffer, 0, Math.min(buffer.length, inputLength - bytesRead))) > -1) {
				if (len > 0) {
					bytesRead += len;
					output.write(buffer, 0, len);
				}
			}

			// A short stream is found only after its bytes went out, so the declared Content-Length
			// was already wrong on the wire.
			if (bytesRead != inputLength) {
				throw new InvalidInputSizeException("Expected '" + inputLength + "' bytes, but read '" + bytesRead + "' bytes.");
			}						
		}
	}	

}
