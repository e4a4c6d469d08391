package com.belrotix.zimmer.sms.planning.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a body framed by Content-Length: at most that many bytes, then -1. Closing it reads what
 * is left, so the connection can carry the next response.
 */
class ContentLengthInputStream 
	extends InputStream
{
	private HttpConnection connection;
	private InputStream input;
	private byte[] buffer;
	private long remaining;
	private boolean closed;
	private final byte[] oneByteBuffer = new byte[1];

	public ContentLengthInputStream(HttpConnection connection, InputStream input, long contentLength, byte[] buffer)
	{
		this.connection = connection;
		this.input = input;
		this.remaining = contentLength;
		this.buffer = buffer;
	}

	@Override
	public int read()
		throws IOException
	{
		int len;
		while ((len = read(oneByteBuffer, 0, 1)) == 0);
		return len < 0 ? -1 : oneByteBuffer[0] & 0xFF;
	}

	@Override
	public int read(byte[] b, int off, int len)
		throws IOException
	{
		if (remaining <= 0)
			return -1;

		// The read is clamped so that no byte of the next response on the connection is consumed.
		// The cast is safe because remaining is then below len, an int.
		if (len > remaining)
			len = (int) remaining;

		try
		{
			final int r = input.read(b, off, len);
			// A body that ends early is an error, not -1, so a truncated body is never taken as
			// complete.
			if (r < 0)
				throw new EndOfResponseException("Unexpected end of data.  Expected '" + remaining + "' more bytes.");

			remaining -= r;
			return r;
		}
		catch(IOException e)
		{
			// The stream position is unknown after a failure, so the connection is not reused.
			try
			{
				connection.close();
			}
			catch(Throwable e2)
			{}

			throw e;
		}
	}

	@Override
	public void close()
		throws IOException
	{
		// A second close does nothing.
		if (closed)
			return;

		while(read(buffer, 0, buffer.length) > -1);

		input.close();
		closed = true;
	}
}
