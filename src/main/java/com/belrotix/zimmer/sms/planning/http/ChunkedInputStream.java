package com.belrotix.zimmer.sms.planning.http;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes a chunked HTTP body, parsing each hex size line and stripping the CRLF after each chunk.
 */
class ChunkedInputStream 
	extends InputStream
{
	private HttpConnection connection;	
	private InputStream input;
	private boolean dataInBuffer;
	private byte[] buffer;
	
	private int bufferOffset;
	private int bufferLength;	
	/**
	 * -1 means the next size line has not been parsed yet. Otherwise it is the bytes left in the
	 * current chunk, counting its trailing CRLF.
	 */
	private int chunkLength = -1;	
	private boolean closed;
	private long bytesRead;	
	private boolean finished;
	
	/**
	 * Collects the size digits across buffer refills, so a size line split between two reads still
	 * parses.
	 */
	private StringBuilder stringBuffer = new StringBuilder(8);
	
	public ChunkedInputStream(HttpConnection connection, InputStream input, byte[] buffer)
	{		
		this.connection = connection;
		this.input = input;
		this.buffer = buffer;
		
		bufferOffset = 0;
		bufferLength = 0;	
		
		dataInBuffer = false;
	}
	
	public	long	getBytesRead()
	{
		return bytesRead;
	}
	
	@Override
	public int read(byte[] b)
		throws IOException
	{
		return read(b, 0, b.length);
	}
	
	
	@Override
	public int read(byte[] b, int off, int len)
		throws IOException
	{
		//Once the end was reported, every further read reports it again.
		if (finished)
			return -1;
		
		try
		{		
			// Keep refilling the buffer until a complete size line has been scanned.
			if (chunkLength == -1)
			{
				boolean append = true;
				
				do
				{
					if (!dataInBuffer)
					{
						bufferLength = input.read(buffer, 0, buffer.length);				
						bufferOffset = 0;	
						
						if (bufferLength == -1)
						{							
							//We didnt actually read anything.
							//The chunk header is missing at this point.
							throw new BaseIOException("Unexpected end of data.  Expected a chunk length.");	
						}
						
						dataInBuffer = true;
					}				
					
					//Scan the buffered data for the chunk length line.
					scan:
					for( ; bufferOffset < bufferLength; bufferOffset++)
					{
						byte bt = buffer[bufferOffset];
						
						switch(bt)
						{
							case	'\r':
							{
								break;
							}
							case	'\n':
							{
								if (stringBuffer.length() == 0)
								{
									//Skip the first line feed immediately following the chunk end.
									break;
								}
								
								String lengthValue = stringBuffer.toString().trim();									
								bufferOffset++; //Make sure we increment past the \n character.
								
								try
								{
									// The size is hexadecimal: "1a" gives 26, which becomes 28
									// once the CRLF is added.
									chunkLength = Integer.parseInt(lengthValue, 16);
								}
								catch(Throwable e)
								{
									throw new BaseIOException("Invalid chunk length value '" + lengthValue + "'.");
								}
								
								
								
								stringBuffer.setLength(0);															
								
								//We have a chunk length. Stop scanning.
								break scan;
							}
							case	',':
							{
								//Ignore everything after a comma until the newline.
								append = false;
								break;
							}
							default:
							{						
								if (append)
									stringBuffer.appendCodePoint(bt);
								
								break;
							}
						}
					}
					
					if (chunkLength == -1)
					{
						dataInBuffer = false;		
						continue;
					}					
					else if (chunkLength == 0)
					{
						//Only the final CRLF is left to consume.
						
						finished = true;
						
						// After a zero size only the final CRLF should remain. More than two
						// buffered bytes fails, and an empty buffer means both bytes are still
						// unread.
						int remainingBytes = bufferLength - bufferOffset;
						
						if (remainingBytes == 2)
						{
							return -1;
						}
						else if (remainingBytes > 2)
						{
							throw new IOException("Unexpected bytes.");
						}
						
						if (remainingBytes == 0)
							remainingBytes = 2;
						
						//Skip the remaining bytes
						while (remainingBytes > 0)
						{
							int r = input.read(buffer, 0, remainingBytes);
							
							if (r == -1)
								throw new BaseIOException("Unexpected end of data.  Expected the final CRLF.");
							
							remainingBytes -= r;
						}
						
						return -1;
					}
					else if (chunkLength < 0)
					{
						throw new BaseIOException("Invalid chunk length '" + chunkLength + "'.  Must be 0 or greater.");					
					}
					else
					{
						//The chunk length is counted as 'chunk-size + CRLF'.
						chunkLength += 2;
						
						if (bufferOffset < bufferLength)
						{
							//Still have data in the buffer. Break out so we can 
							//read the data still in the buffer.
							break;
						}
						else
						{
							resetBuffer();														
							break;
						}
					}
				}
				while(true);
			}			

			//Adjust the requested length if necessary.
			//We never return more than requested.
			if (len > chunkLength)
			{
				len = chunkLength;	
			}
				
			
			//Serve data from the buffer first.
			
			if (dataInBuffer)
			{
				// Copy at most len bytes, already capped at the chunk remainder. A remainder under
				// 3 means the CRLF has been reached.
				int remaining = bufferLength - bufferOffset;
				int copyLength = remaining > len ? len : remaining;
				System.arraycopy(buffer, bufferOffset, b, off, copyLength);
				bufferOffset += copyLength;
				chunkLength -= copyLength;
				
				
				//Check to see if we are at the end of the chunk.
				//If we are then take care of reading the chunk terminator.
				if (chunkLength < 3)
				{
					// Terminator bytes copied into b are taken off the count returned to the
					// caller.
					copyLength -= consumeChunkEnd();
						
				}
				
				//If weve reached the end, reset the buffer.
				if (bufferOffset >= bufferLength)
				{
					resetBuffer();
				}					
				
									
				bytesRead += copyLength;
				return copyLength;
				
			}
			
		
			// With nothing buffered, read straight into the caller's array, still capped at the
			// chunk remainder.
			int r = input.read(b, off, len);			
			
			if (r == -1)
			{
				//The body ended in the middle of a chunk.
				throw new BaseIOException("Unexpected end of data.  Expected the rest of the chunk.");
			}
			
			chunkLength -= r;
			
			//Check to see if we are at the end of the chunk.
			//If we are then take care of reading the chunk terminator.
			if (chunkLength < 3)
			{
				r -= consumeChunkEnd();
			}
			
			bytesRead += r;
			return r;
		}		
		catch(IOException e)
		{
			try
			{
				// After any failure the stream position is unknown, so the connection is closed.
				// Errors from that close are ignored so the original exception reaches the caller.
				connection.close();
			}
			catch(Throwable e2)
			{}
			
			throw e;
		}
		catch(Exception e)
		{
			try
			{
				connection.close();
			}
			catch(Throwable e2)
			{}
			
			// Non-IO exceptions are wrapped so callers only ever see IOException.
			throw new BaseIOException("Unexpected exception thrown.", e);
		}
	}	
	
	/**
	 * Utility method for consuming the chunk terminator when reading.
	 * @return The number of terminator bytes to subtract from the data just read.
	 */
	private int consumeChunkEnd()
		throws IOException
	{
		try
		{
			// A remainder of 0 means the whole CRLF was copied with the data, so 2 is returned. 1
			// means the CR was copied and the LF is still unread. 2 means neither byte was read
			// yet.
			switch(chunkLength)
			{
				case	0:
				{
					//The \r\n terminator was already read along with the data.
					//Return 2 to imply \r\n bytes were consumed.
					
					return 2;
				}
				case	1:
				{
					//Consume the remaining \n character.
					while(chunkLength > 0)
					{
						 chunkLength -= readChunkEnd(chunkLength);
					}
					
					return 1;
				}	
				case	2:
				{
					//Consume the remaining \r\n characters.
					while(chunkLength > 0)
					{
						chunkLength -= readChunkEnd(chunkLength);
					}
					
					return 0;
				}
				default:
				{
					//Anything else means the chunk length parsing is out of sync.
					throw new BaseIOException("Unexpected end of chunk.  Chunk Length remaining '" + chunkLength + "'.");
				}
			}
		}
		finally
		{
			// Always reset to -1 so the next read parses a new size line, even after an exception.
			chunkLength =-1;
		}	
	}
	
	
	/**
	 * Consumes up to count terminator bytes, taking them from the buffer while it still holds data.
	 * @return The number of bytes consumed.
	 */
	private int readChunkEnd(int count)
		throws IOException
	{
		if (dataInBuffer && bufferOffset < bufferLength)
		{
			bufferOffset++;
			return 1;
		}
		
		int r = input.read(buffer, 0, count);
		
		if (r == -1)
			throw new BaseIOException("Unexpected end of data.  Expected the chunk terminator.");
		
		return r;
	}
	
	private void resetBuffer( )
	{
		//Mark the buffer as empty so the next read refills it.
		dataInBuffer = false;
		bufferOffset = 0;
		bufferLength = 0;
	}
	
	@Override
	public long skip(long n)
		throws IOException
	{
		throw new BaseIOException("skip() not supported.");
	}	
	
	
	@Override
	public int available() 
		throws IOException 
	{
		if (buffer != null)
		{
			return bufferLength - bufferOffset;
		}
		
		return input.available();
	}
	

	@Override
	public void close() 
		throws IOException 
	{
		// Closing twice does nothing. An unfinished body is read to its end before the underlying
		// stream is closed.
		if (closed)
			return;
		
		if (!finished)
		{
			//Read the remaining response,
			//if were at the end then -1 is returned.
			while(read(buffer) > -1);
		}
		
		input.close();
		closed = true;
	}
	
	@Override
	public void mark(int readlimit) 
	{
		super.mark(readlimit);
	}
	
	@Override
	public void reset()
		throws IOException 
	{
		throw new BaseIOException("reset() not supported.");
	}
	
	@Override
	public boolean markSupported() 
	{
		return false;
	}

	final byte[] oneByteBuffer = new byte[1];
	
	@Override
	public int read()
		throws IOException
	{
		int len;
		//Loop in case we didnt read the data.
		//A read can return 0 even when the length is 1.
		while((len = read(oneByteBuffer, 0, 1)) > -1)
		{
			if (len == 1)
			{
				return oneByteBuffer[0] & 0xFF;
			}
		}
		
		return -1;
	}
}
