/*
 * Shared helpers that turn header names and values into "Name: value" lines ending in CRLF. They
 * either measure such a line, build it into one array, or write it straight to a stream. Text is
 * encoded as UTF-8, and the length helpers count exactly the bytes the write helpers emit. The
 * multipart Content-Length depends on that match.
 */
package com.belrotix.zimmer.sms.planning.http;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class HttpUtils {

	
	
	public static final byte[] COLON_SPACE = new byte[] { ':', ' ' };
	public static final byte[] CRLF = new byte[] { 0x0D, 0x0A };
	
	
	public static byte[] encode(String str) {
		// Gives null for null input, and also from the catch branch, although every Java platform
		// supports UTF-8.
		if (str == null) return null;
		try {
			return str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}		
	}
	
	
	
	public static int calculateHeaderLength(HttpHeader header, byte[] value) {
		// Example: a 12-byte name and a 10-byte value give 12 + 10 + 2 + 2 = 26.
		return header.getSerializedLength() + value.length + 4; // header + ': ' + value + 0x0D + 0x0A
	}
	
	public static int calculateHeaderLength(byte[] name, byte[] value) {
		return name.length + value.length + 4; // header + ': ' + value + 0x0D + 0x0A
	}	
	
	
	public static byte[] serialize(HttpHeader header, String value) {
		// A null value is written as empty, giving the name, ": " and CRLF.
		final byte[] valueBytes = encode(value == null ? "" : value);
		final int valueBytesLength = valueBytes == null ? 0 : valueBytes.length;
		final byte[] ret = new byte[header.getSerialized().length + COLON_SPACE.length + valueBytesLength + CRLF.length];
		System.arraycopy(header.getSerialized(), 0, ret, 0,  header.getSerialized().length);
		ret[header.getSerializedLength()] = COLON_SPACE[0];
		ret[header.getSerializedLength() +1 ] = COLON_SPACE[1];
		if (valueBytesLength > 0) {
			System.arraycopy(valueBytes, 0, ret, header.getSerialized().length + COLON_SPACE.length, valueBytesLength);
		}
		ret[ret.length-2] = CRLF[0];
		ret[ret.length-1] = CRLF[1];
		return ret;
	}
	
	public static void writeHeaders(Map<HttpHeader, String> headers, OutputStream output) throws IOException {
		for(Map.Entry<HttpHeader, String> header : headers.entrySet()) {
			output.write(header.getKey().getSerialized());
			output.write(COLON_SPACE);
			
			output.write(encode(header.getValue()));
			output.write(CRLF);
		}
	}
	
	
	public static void writeHeader(HttpHeader header, byte[] value, OutputStream output) throws IOException {
		output.write(header.getSerialized());
		output.write(COLON_SPACE);
		
		output.write(value);
		output.write(CRLF);
	}
	
	
	public static void writeHeader(byte[] name, byte[] value, OutputStream output) throws IOException {
		output.write(name);
		output.write(COLON_SPACE);
		
		output.write(value);
		output.write(CRLF);
	}	
	
	

}
