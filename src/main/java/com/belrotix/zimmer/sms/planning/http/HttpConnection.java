/*
 * Runs one HTTP exchange at a time over a socket handed in by the owning HttpClient. execute
 * writes a request, then readResponse parses the status line and headers byte by byte from the
 * shared readBuffer. The bytes that follow are wrapped in a body stream chosen by chunking, length
 * and compression. That stream starts with the bytes already pulled into readBuffer and calls back
 * into checkin when closed, which hands the connection back to the client or closes it.
 * currentResponse marks a body that may still be unread, and a new request while it is set forces
 * a close. closedState is true until onConnected gives the connection a socket, and again after
 * close.
 */
package com.belrotix.zimmer.sms.planning.http;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

class HttpConnection {

	/**
	 * Starts true so a connection counts as closed until onConnected gives it a socket; close
	 * flips it with compareAndSet so its teardown runs once.
	 */
	private final AtomicBoolean closedState = new AtomicBoolean(true);


	private final HttpClient client;

	private volatile Socket socket;

	private volatile InputStream inputStream;
	private volatile OutputStream outputStream;

	/**
	 * Set while a response body may still be unread; checkin clears it, close closes it, and
	 * doExecute refuses to send while it is set.
	 */
	private volatile HttpResponse currentResponse;

	/**
	 * Reused {@link StringBuilder} for building the status line and header
	 * strings.
	 */
	private final StringBuilder stringBuffer = new StringBuilder();

	/**
	 * Shared buffer for reading from and writing to the socket, assigned in the
	 * constructor.
	 */
	private byte[] readBuffer;

	/**
	 * Lazily made 4096-byte work buffer passed to every chunked or length-limited body stream;
	 * only one response is current per connection, so one buffer serves them all.
	 */
	private byte[] chunkedBuffer;

	private byte[] getChunkedBuffer() {
		if (this.chunkedBuffer == null) {
			this.chunkedBuffer = new byte[4096];
		}
		return this.chunkedBuffer;
	}

	/**
	 * Cache the {@link Inflater} for deflate compression for speed in reuse and
	 * garbage collection.
	 */
	private Inflater inflater;

	/**
	 * Gets the cached {@link Inflater} instance, or creates a new one and caches it
	 * and reuses it.
	 * 
	 * @return The cached {@link Inflater} instance.
	 */
	private Inflater getInflater() {
		if (this.inflater == null) {
			this.inflater = new Inflater();
		} else {
			// Reset clears the state left by the previous deflate body; an Inflater handed to
			// InflaterInputStream is not ended when that stream closes, so it can be reused here.
			this.inflater.reset();
		}
		return this.inflater;
	}

	// //////////////////////////////////////////////////////////////

	public HttpConnection(final HttpClient client, final byte[] readBuffer) {
		this.client = client;
		this.readBuffer = readBuffer;
	}

	boolean isClosed() {
		return this.closedState.get();
	}

	/**
	 * Marks the connection open on a new socket and drops any leftover response, so a body from
	 * the old socket cannot block the next request; both socket streams are wrapped in buffered
	 * streams.
	 */
	void onConnected(final Socket socket) throws IOException {
		this.closedState.set(false);
		this.socket = socket;
		this.currentResponse = null;
		this.inputStream = new BufferedInputStream(socket.getInputStream());
		this.outputStream = new BufferedOutputStream(socket.getOutputStream());
	}

	public synchronized void reconnect() throws IOException {
		this.client.reconnect(this);
	}

	/**
	 * The open response is closed first, even when the connection is already closed, so its stream
	 * does not keep a stale reference. It is dropped before that close, because draining its body
	 * calls back here when a read fails.
	 */
	public void close() {
		final HttpResponse response = this.currentResponse;
		this.currentResponse = null;
		if (response != null) {
			try {
				response.close();
			} catch (final Throwable ignore) {
			}
		}
		// Only the call that moves the state from open to closed goes on, so the socket is closed
		// and the client told once, even when close is reached again from a draining body.
		if (!this.closedState.compareAndSet(false, true)) {
			return;
		}

		try {
			final Socket socket = this.socket;
			if (socket == null) {
				return;
			} else if (socket.isClosed()) {
				return;
			}

			socket.close();
		} catch (final Exception ignore) {
		} finally {
			// Runs on every path after the state flip, including a null or already closed socket,
			// so the client learns the connection is gone.
			this.client.connectionClosed(this);
		}
	}

	/**
	 * Ends the current exchange: with no open response nothing happens, a response that asked for
	 * Connection: close shuts the connection, and otherwise the response is dropped and the
	 * connection handed back through client.checkin.
	 */
	void checkin() {
		if (this.currentResponse == null) {
			// Not open.
			return;
		}

		// If connection has been requested to be closed
		// assume no more transactions will happen.
		if (this.currentResponse.isCloseConnection()) {
			close();
			return;
		}

		// A closed connection is not handed back, and currentResponse is left as it is.
		if (this.closedState.get()) {
			// Client is closed.
			return;
		}

		this.currentResponse = null; // Make null so we do not force-close.
		this.client.checkin(this);
	}

	// /////////////////////////////////////////////////////////////////

	private void checkResponseState() throws IOException {
		// The body stream of an unread response still reads from readBuffer, which the next
		// request write would overwrite, so the connection is closed instead.
		if (this.currentResponse != null) {
			close();
			throw new ResponseOpenException("Need to finish the response first.  Forcing close...");
		}
	}

	// /////////////////////////////////////////////////////////////////

	public HttpResponse execute(final HttpRequest request) throws IOException {
		// One retry: any failure of the first attempt, including the forced close from
		// checkResponseState, leads to a reconnect through the client and a second doExecute; a
		// failure there closes the connection and is rethrown, with non-IO errors wrapped in
		// BaseIOException.
		try {
			return doExecute(request);
		} catch (final Throwable e) {
			// Try reconnecting once.
			try {
				reconnect();
				return doExecute(request);
			} catch (final SocketException e2) {
				close();
				throw e2;
			} catch (final IOException e2) {
				close();
				throw e2;
			} catch (final Throwable e2) {
				close();
				throw new BaseIOException("Unexpected exception thrown.", e);
			}
		}
	}

	private HttpResponse doExecute(final HttpRequest request) throws IOException {
		checkResponseState();

		request.write(this.client, this.outputStream, this.readBuffer);

		return readResponse();
	}

	// /////////////////////////////////////////////////////////////////

	private HttpResponse readResponse() throws IOException {

		// The response is registered as current before any byte is read, so a parse failure leaves
		// it set and the next request or close deals with the half-read connection.
		final HttpResponse response = new HttpResponse();

		this.currentResponse = response;

		final StringBuilder strBuffer = this.stringBuffer;

		strBuffer.setLength(0);

		// //////////////////////////////
		// Get the status.

		// Cache the read length from available bytes and current, active
		// character index across reads so that we have as little overhead
		// as possible.
		int len = 0, c = 0;

		// Cache the local field objects outside of the loop.
		int spaceCount = 0;
		int statusCode;
		// Example 'HTTP/1.1 404 Not Found\r\n': the first space discards 'HTTP/1.1', the second
		// parses 404 as the code, and the third is kept, so the message is 'Not Found' at the \n.
		// A line with a single space, as in 'HTTP/1.1 200', sets neither code nor message.
		loop: while ((len = this.inputStream.read(this.readBuffer)) > -1) {
			if (len < 0) {
				throw new BaseIOException("Connection broken.");
			}
			for (c = 0; c < len; ++c) {
				final byte b = this.readBuffer[c];

				switch (b) {
					case 0x20:
						++spaceCount;
						switch (spaceCount) {
							case 1:
								strBuffer.setLength(0);
								break;
							case 2:
								try {
									statusCode = Integer.parseInt(strBuffer.toString().trim());
									strBuffer.setLength(0);
								} catch (final Throwable e) {
									throw new BadResponseException("Invalid status code '"
											+ strBuffer.toString().trim() + "'");
								}
								response.setStatusCode(statusCode);
								break;
							default:
								// A space inside the message, as in "Not Found", stays in it.
								strBuffer.append(' ');
								break;
						}
						break;
					case 0x0D:
						/* Eat the \r. */
						break;
					case 0x0A:
						/* Break at \n. */
						if (spaceCount >= 2) {
							response.setStatusMessage(strBuffer.toString().trim());
						}
						strBuffer.setLength(0);
						// The loop is left with c on the \n itself, so the header scan below reads
						// it first and takes it as the first line break.
						break loop;
					default:
						strBuffer.appendCodePoint(b);
						break;
				}
			}
		}

		strBuffer.setLength(0);

		// //////////////////////////////
		// Read the headers, starting at the \n that ended the status line.
		boolean crlf = false;
		// crlf is true right after a line break. A header line is parsed only once the next line's
		// first byte shows it has ended, and a second break with no byte between, \r being
		// skipped, ends the headers. For 'A: 1\r\nB: 2\r\n\r\n', 'A: 1' is parsed when 'B' arrives
		// and 'B: 2' at the final \n.
		final ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		headers: while (true) {
			if (len < 0) {
				throw new BaseIOException("Connection broken.");
			}
			while (c < len) {
				final byte b = this.readBuffer[c];
				switch (b) {
					case 0x0D:
						// Cr.
						c++;
						continue;
					case 0x0A:
						// Lf.
						if (crlf) {
							/* Blank line, end of headers. */
							final byte[] bytes = baos.toByteArray();
							parseHeader(response, strBuffer, bytes);
							strBuffer.setLength(0);
							baos.reset();
							// c is left on the first body byte, which the body stream serves
							// before it reads the socket again.
							c++;
							break headers;
						}
						crlf = true;
						c++;
						continue;
					default:
						if (crlf) {
							crlf = false;
							/* Else we just had a crlf. */
							/* See if we got a header yet. */
							final byte[] bytes = baos.toByteArray();
							// The first byte after the status line also lands here, with an empty
							// baos, which parseHeader drops because it finds no colon.
							parseHeader(response, strBuffer, bytes);
							strBuffer.setLength(0);
							baos.reset();
						}
						baos.write(b);
						++c;
						continue;
				}
			}

			// Reset c and load more bytes.
			c = 0;
			// End of stream here stops header reading without an error; len is then -1, so the
			// body stream gets no leftover bytes.
			if ((len = this.inputStream.read(this.readBuffer)) < 0) {
				break;
			}
		}

		// //////////////////////////////
		// Create content stream.

		InputStream responseInput = null;
		boolean chunked = false;
		long contentLength = response.getContentLength();
		// Transfer-Encoding chunked overrides any Content-Length by zeroing it; gzip or deflate
		// there set the same compression a Content-Encoding header would.
		if (response.getTransferEncoding() != null) {
			switch (response.getTransferEncoding()) {
				case CHUNKED:
					chunked = true;
					contentLength = 0;
					response.setContentLength(contentLength);
					break;
				case GZIP:
					response.setCompression(HttpCompression.GZIP);
					break;
				case DEFLATE:
					response.setCompression(HttpCompression.DEFLATE);
					break;
			}
		}

		// Chunked wins, then a length of 0 or more. Compressed bodies get a stream only for a
		// length above 0, while plain bodies accept 0. Each reader starts with the unread buffer
		// bytes from c to len.
		if (response.getCompression() == null) {
			if (chunked) {
				responseInput = new ChunkedInputStream(this,
						new PartiallyReadInputStream(this.inputStream, this.readBuffer, c, len),
						getChunkedBuffer());
			} else if (contentLength >= 0) {
				responseInput = new ContentLengthInputStream(this,
						new PartiallyReadInputStream(this.inputStream, this.readBuffer, c, len),
						contentLength, getChunkedBuffer());
			}
		} else {
			switch (response.getCompression()) {
				case GZIP:
					if (chunked) {
						responseInput = new GZIPInputStream(new ChunkedInputStream(this,
								new PartiallyReadInputStream(this.inputStream, this.readBuffer, c,
										len),
								getChunkedBuffer()), 4096);
						break;
					} else if (contentLength > 0) {
						responseInput = new GZIPInputStream(new ContentLengthInputStream(this,
								new PartiallyReadInputStream(this.inputStream, this.readBuffer, c,
										len),
								contentLength, getChunkedBuffer()), 4096);
					}
					break;
				case DEFLATE:
					if (chunked) {
						responseInput = new InflaterInputStream(new ChunkedInputStream(this,
								new PartiallyReadInputStream(this.inputStream, this.readBuffer, c,
										len),
								getChunkedBuffer()), getInflater());
						break;
					} else if (contentLength > 0) {
						responseInput = new InflaterInputStream(new ContentLengthInputStream(this,
								new PartiallyReadInputStream(this.inputStream, this.readBuffer, c,
										len),
								contentLength, getChunkedBuffer()), getInflater(), 4096);
					}
					break;
			}
		}

		response.setContent(responseInput);
		// With no body stream the exchange is over at once, so the connection is handed back, or
		// closed, before the caller gets the response.
		if (responseInput == null) {
			checkin();
		}

		return response;
	}

	private void parseHeader(final HttpResponse response, final StringBuilder strBuffer,
			final byte[] bytes) throws IOException {
		String name = null;
		String value = null;
		boolean foundColon = false;

		loop: for (int i = 0; i < bytes.length; i++) {
			final byte b = bytes[i];
			switch (b) {
				case 0x3A:
					// :
					if (!foundColon) {
						foundColon = true;
						name = strBuffer.toString().trim();
						strBuffer.setLength(0);
						break;
					}
					strBuffer.appendCodePoint(b);
					break;
				case 0x0D:
					// Carriage-return.
					break;
				case 0x0A:
					// Line-feed.
					value = strBuffer.toString().trim();
					strBuffer.setLength(0);
					break loop;
				default:
					strBuffer.appendCodePoint(b);
					break;
			}
		}

		// The value is whatever followed the first colon, since the line bytes end without a line
		// break.
		if (name != null) {
			value = strBuffer.toString().trim();
			strBuffer.setLength(0);
		}

		if (name == null || value == null) {
			// Not a valid header.
			return;
		}

		final HttpHeader header = HttpHeader.parse(name);
		if (header == HttpHeader.CONTENT_LENGTH) {
			int contentLength = -1;
			try {
				contentLength = Integer.parseInt(value);
				if (contentLength < 0) {
					throw new Exception();
				}

				response.setContentLength(contentLength);
			} catch (final Throwable e) {
				throw new BaseIOException("Invalid content-length value '" + value + "'.");
			}
		} else if (header == HttpHeader.CONTENT_ENCODING) {
			if (value.equalsIgnoreCase("gzip")) {
				response.setCompression(HttpCompression.GZIP);
			} else if (value.equalsIgnoreCase("deflate")) {
				response.setCompression(HttpCompression.DEFLATE);
			}
		} else if (header == HttpHeader.TRANSFER_ENCODING) {
			if (value.equalsIgnoreCase("chunked")) {
				response.setTransferEncoding(TransferEncoding.CHUNKED);
			} else if (value.equalsIgnoreCase("gzip")) {
				response.setTransferEncoding(TransferEncoding.GZIP);
			} else if (value.equalsIgnoreCase("deflate")) {
				response.setTransferEncoding(TransferEncoding.DEFLATE);
			} else if (value.equalsIgnoreCase("identity")) {
				response.setTransferEncoding(TransferEncoding.IDENTITY);
			} else {
				throw new BadResponseException("Unknown Transfer-Encoding '" + value + "'.");
			}
		} else if (header == HttpHeader.CONNECTION) {
			response.setCloseConnection(value.equalsIgnoreCase("close"));
		}

		// Every valid line is stored, including names outside the registry, which HttpHeader.parse
		// returns as unregistered instances.
		response.putHeader(header, value);
	}

	/**
	 * Serves the body bytes already read into the connection's buffer, from bufferOffset up to
	 * bufferLength, before reading the socket stream. A single read never mixes the two sources,
	 * so it can return fewer bytes than asked. Closing it hands the connection back through
	 * checkin rather than closing the socket.
	 */
	class PartiallyReadInputStream extends InputStream {

		private InputStream input;

		private byte[] buffer;

		private int bufferOffset;

		private int bufferLength;

		/**
		 * @param input
		 * @param buffer
		 * @param bufferOffset
		 * @param bufferLength
		 */
		public PartiallyReadInputStream(final InputStream input, final byte[] buffer,
				final int bufferOffset, final int bufferLength) {
			this.input = input;

			// With nothing left, including a length of -1 after end of stream, reads go straight
			// to the underlying stream.
			if (bufferOffset < bufferLength) {
				this.buffer = buffer;
				this.bufferOffset = bufferOffset;
				this.bufferLength = bufferLength;
			} else {
				this.buffer = null;
			}
		}

		/*
		 * (non-Javadoc)
		 * @see java.io.InputStream#read(byte[])
		 */
		@Override
		public int read(final byte[] b) throws IOException {
			return read(b, 0, b.length);
		}

		/*
		 * (non-Javadoc)
		 * @see java.io.InputStream#read(byte[], int, int)
		 */
		@Override
		public int read(final byte[] b, final int off, final int len) throws IOException {
			if (this.buffer != null) {
				final int remaining = this.bufferLength - this.bufferOffset;
				// Example: with 10 bytes left and len 4, 4 are copied and the offset moves by 4;
				// the call that copies the rest drops the buffer.
				final int copyLength = remaining > len ? len : remaining;
				System.arraycopy(this.buffer, this.bufferOffset, b, off, copyLength);
				this.bufferOffset += copyLength;
				if (this.bufferOffset >= this.bufferLength) {
					this.buffer = null;
				}
				return copyLength;
			}
			return this.input.read(b, off, len);
		}

		/*
		 * (non-Javadoc)
		 * @see java.io.InputStream#skip(long)
		 */
		@Override
		public long skip(final long n) throws IOException {
			return this.input.skip(n);
		}

		/*
		 * (non-Javadoc)
		 * @see java.io.InputStream#available()
		 */
		@Override
		public int available() throws IOException {
			if (this.buffer != null) {
				return this.bufferLength - this.bufferOffset;
			}
			return this.input.available();
		}

		/*
		 * (non-Javadoc)
		 * @see java.io.InputStream#close()
		 */
		@Override
		public void close() throws IOException {
			HttpConnection.this.checkin();
		}

		/*
		 * (non-Javadoc)
		 * @see java.io.InputStream#mark(int)
		 */
		@Override
		public void mark(final int readlimit) {
			super.mark(readlimit);
		}

		/*
		 * (non-Javadoc)
		 * @see java.io.InputStream#reset()
		 */
		@Override
		public void reset() throws IOException {
			throw new BaseIOException("reset() not supported.");
		}

		/*
		 * (non-Javadoc)
		 * @see java.io.InputStream#markSupported()
		 */
		@Override
		public boolean markSupported() {
			return false;
		}

		/*
		 * (non-Javadoc)
		 * @see java.io.InputStream#read()
		 */
		@Override
		public int read() throws IOException {
			if (this.buffer != null) {
				// & 0xFF turns the signed byte into 0 to 255, so a byte of 0xFF is not taken for
				// -1, end of stream.
				final int ret = this.buffer[this.bufferOffset++] & 0xFF;
				if (this.bufferOffset >= this.bufferLength) {
					this.buffer = null;
				}
				return ret;
			}
			return this.input.read();
		}

	}

}
