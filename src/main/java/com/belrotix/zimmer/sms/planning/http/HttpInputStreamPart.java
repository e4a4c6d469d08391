/*
 * Sends a caller-supplied stream as one multipart part whose size is the caller's declared
 * inputLength, not a measurement of the stream. getBodyLength reports that figure to
 * HttpPart.getLength, which adds it into the request's Content-Length. writeBody must then copy
 * exactly that many bytes, or it throws InvalidInputSizeException. A file name adds a filename
 * attribute to the disposition header.
 */
package com.belrotix.zimmer.sms.planning.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HttpInputStreamPart extends HttpPart {

	static final String DEFAULT_CONTENT_TYPE="application/octet-stream";	
		
	
	private InputStream input;	
	
	private String fileName;
	
	public InputStream getInput() {
		return input;
	}
	
	
	public String getFileName() {
		return fileName;
	}


	public void setFileName(String fileName) {
		this.fileName = fileName;
	}


	private long inputLength;
	
	
	public long getInputLength() {
		return inputLength;
	}

	
	
	/**
	 * Uses DEFAULT_CONTENT_TYPE, so a part built through this constructor always carries a
	 * Content-Type header.
	 */
	protected HttpInputStreamPart(String name, String fileName, InputStream input, long inputLength) {
		this(name, fileName, input, inputLength, DEFAULT_CONTENT_TYPE);
	}
	
	
	protected HttpInputStreamPart(String name, String fileName, InputStream input, long inputLength,String contentType){
		super(name,contentType);		
		// These asserts run only when assertions are enabled; otherwise a null stream or negative
		// length is accepted here.
		assert input != null : "input must be specified.";
		assert inputLength > -1 : "inputLength must be 0 or greater.";		
		this.input = input;						
		this.fileName=fileName;
		this.inputLength=inputLength;		
	}
	
	public static HttpInputStreamPart create(String name, String fileName, InputStream input, long inputLength,
			String contentType) {
		return new HttpInputStreamPart(name, fileName, input, inputLength, contentType);
	}
	
	/**
	 * Takes fileName last, unlike the other factory, and always applies the default content type.
	 */
	public static HttpInputStreamPart create(String name, InputStream input, long inputLength,
			String fileName) {
		return new HttpInputStreamPart(name, fileName, input, inputLength);
	}		
	

	@Override
	protected String createContentDisposition() {
		// Without a file name the header is form-data; name="doc". With one it becomes form-data;
		// name="doc"; filename="a.pdf".
		if (fileName == null) return super.createContentDisposition();
		return "form-data; name=\"" + getName() + "\"; filename=\"" + fileName + "\"";
	}

	/**
	 * Reads the stream up to inputLength bytes and closes it even on failure; a shorter stream
	 * throws after all its bytes are already written.
	 */
	@Override
	public void writeBody(OutputStream output,final byte[] buffer) throws IOException {
		int len = 0;
		int bytesRead = 0;
		try {
			// Each read asks only for the bytes still owed. With a 4096-byte buffer and
			// inputLength 10000, the requests are 4096, 4096 and 1808, so bytes past inputLength
			// stay unread. A zero-byte read adds nothing and the loop retries.
			while (bytesRead < inputLength && (len = input.read(buffer, 0, (int) Math.min(buffer.length, inputLength - bytesRead))) > -1) {
				if (len > 0) {
					bytesRead += len;
					output.write(buffer, 0, len);
				}
			}
			if (bytesRead != inputLength) {
				throw new InvalidInputSizeException("Expected '" + inputLength + "' bytes, but read '" + bytesRead + "' bytes.");
			}
		} finally {
			try { input.close(); } catch (Throwable e) {}
		}
	}

	@Override
	protected long getBodyLength() throws IOException {		
		return inputLength;
	}


	/**
	 * Also closes the stream here, which covers requests that end before writeBody runs.
	 */
	@Override
	void writeFinished() throws IOException {
		input.close();
	}
	
}
