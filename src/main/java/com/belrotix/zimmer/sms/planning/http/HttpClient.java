/*
 * Keeps a pool of HttpConnections to one host, whose scheme, host name and port the constructor
 * parses from a URL. execute takes a connection from getConnection and runs the request on it.
 * getConnection reuses an idle connection from the queue, creates one under a lock while fewer
 * than maxConnections exist, or otherwise waits for checkin or connectionClosed to return one.
 * close sets a flag that makes getConnection refuse callers and closes every connection it
 * created; reopen clears that flag.
 */
package com.belrotix.zimmer.sms.planning.http;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

public class HttpClient 
{
	/**
	 * Idle connections returned by checkin or connectionClosed; getConnection polls from here
	 * first.
	 */
	private final LinkedBlockingQueue<HttpConnection> connectionQueue = new LinkedBlockingQueue<HttpConnection>();
	/**
	 * Every connection created, used as a set so close can reach checked-out connections as well
	 * as idle ones.
	 */
	private final ConcurrentHashMap<HttpConnection, HttpConnection> connections = new ConcurrentHashMap<HttpConnection, 
																				HttpConnection >();
	
	private boolean secure;
	
	private int port;
	private	String	hostName;
	/**
	 * Incremented when a new connection is created and decremented by checkin and
	 * connectionClosed.
	 */
	private final AtomicInteger checkOutConnections = new AtomicInteger(0);
	/**
	 * Number of connections created so far, compared against maxConnections to cap the pool.
	 */
	private final AtomicInteger activeConnections = new AtomicInteger(0);
	private volatile int maxConnections;
	private SocketFactory socketFactory;
	private int connectionTimeout;		
	
	/**
	 * The Host header, serialized once from hostName in the constructor.
	 */
	final byte[] hostHeaderBytes;
	/**
	 * Guards connection creation and changes to the closed flag.
	 */
	private final ReentrantLock connectionLock = new ReentrantLock();
	private volatile boolean closed = false;
	
	
	public boolean isSecure()
    {
    	return secure;
    }

	public int getPort()
    {
    	return port;
    }

	public String getHostName()
    {
    	return hostName;
    }

	/**
	 * Waits up to 5000 ms for a pooled connection.
	 */
	public HttpClient(String url)
	{
		this(url, 5000);
	}
	
	public HttpClient(String url, int connectionTimeout)
	{
		this(url, connectionTimeout, 5);
	}	
	
	public HttpClient(String url, int connectionTimeout, int maxConnections)
	{
		this(url, connectionTimeout, maxConnections, null);
	}
	
	public HttpClient(String url, int connectionTimeout, int maxConnections, SocketFactory socketFactory)
	{
		if (connectionTimeout < 0)
			throw new IllegalArgumentException("connectionTimeout must be 0 or greater.");
		
		if (maxConnections < 1)
			throw new IllegalArgumentException("maxConnections must be greater than 0.");
			
		this.connectionTimeout = connectionTimeout;
		this.maxConnections = maxConnections;
		this.socketFactory = socketFactory;
		
		if (url == null)
			throw new IllegalArgumentException("url must be specified.");
		
		url = url.trim().toLowerCase();
		
		// Rejects anything under 10 characters before the scheme is checked.
		if (url.length() < 10)
			throw new IllegalArgumentException("A valid url must be specified.  (e.g. https://api.service.example");				
		
		
		if (!(url.startsWith("https://") || url.startsWith("http://")))
			throw new IllegalArgumentException("url must start with 'http://' or 'https://'.");
		
		this.secure = url.startsWith("https");
		
		
		//Remove the protocol from the url
		if (secure)
			url = url.substring(8);
		else
			url = url.substring(7);
		
		
		// The path, query and fragment are dropped first, so a colon left can only start a port.
		// Digits are read up to the first non-digit, so "host:8080/api" gives 8080.
		url = url.split("[/?#]", 2)[0];
		int colonIndex = url.indexOf(":");
		
		if (colonIndex > -1)
		{
			String portString = url.substring(colonIndex + 1);
			portString = portString.trim();
			
			StringBuilder sb = new StringBuilder();
			
			for(char c : portString.toCharArray())
			{
				if (!Character.isDigit(c))
					break;
				
				sb.append(c);
			}
			
			portString = sb.toString();
			
			try
			{
				port = Integer.parseInt(portString);					
			}
			catch(Throwable e)
			{
				throw new IllegalArgumentException("Invalid port '" + portString + "'.");
				
			}
			
			// Any port outside 1 to 65535 is rejected, zero included.
			if (port < 1 || port > 65535)
				throw new IllegalArgumentException("Port '" + port + "' was outside the valid boundary.  Must be between 0 and " + 65535);
		}
		else
		{
			//Use default port
			port = secure ? 443 : 80;
		}
		
		// The host ends at the port colon if there is one, otherwise at the end.
		colonIndex = url.indexOf(':');
		
		if (colonIndex > -1)
		{
			url = url.substring(0, colonIndex);
		}
		
		//All we have is the hostname now.
		this.hostName = url;
					
		// A factory that is passed in must match the scheme: SSL sockets for https, plain sockets
		// for http.
		if (socketFactory == null)
		{
			this.socketFactory = secure ? SSLSocketFactory.getDefault() : SocketFactory.getDefault();
		}
		else if (socketFactory instanceof SSLSocketFactory)
		{
			if (!secure)
			{
				throw new IllegalArgumentException("socketFactory cannot extend SSLSocketFactory.  The socket factory needs to produce non SSL sockets.");
			}						
		}
		else if (secure)
		{
			throw new IllegalArgumentException("socketFactory must extend SSLSocketFactory.  The socket factory must product SSL sockets.");			
		}
		
		
		
		// Must run after the host is parsed, because it serializes hostName.
		this.hostHeaderBytes = HttpUtils.serialize(HttpHeader.HOST, this.hostName);		
	}
	
	/**
	 * 
	 * @param request
	 * @return
	 * @throws IOException
	 */
	public HttpResponse execute(HttpRequest request)
	   throws IOException
	{
		// connectionTimeout is the time in milliseconds to wait for a pooled connection.
		final HttpConnection connection = this.getConnection(connectionTimeout);
		
		if (connection == null)
			throw new BaseIOException("Could not obtain a connection.");				
		
		return connection.execute(request);
	}
	
	protected HttpConnection getConnection(int timeout)
		throws IOException
	{
		if (closed)
			throw new ClosedException("HttpClient was closed.");
		
		// Non-blocking fast path that takes an idle connection if one is queued.
		HttpConnection connection = connectionQueue.poll();
		
		if (connection == null)
		{
			// The pool is full, so wait up to timeout ms for a connection to be returned.
			if (activeConnections.get() >= maxConnections)
			{				
				try
				{
					connection = connectionQueue.poll(timeout, TimeUnit.MILLISECONDS);
					
					//Cant get a connection within the given timeout.
					if (connection == null)					
						throw new ConnectionAcquireException("Timeout expired while waiting for a connection.");
					
					if (connection.isClosed())
						reconnect(connection);
					
					return connection;
				}
				catch (InterruptedException e)
				{
					throw new BaseIOException("Current thread was interrupted.", e);
				}
				
			}
			
			//Lock so additional connections are not created in parallel.
			connectionLock.lock();
			
			try
			{
				// close may run between the unlocked check above and taking the lock.
				if (closed)
					throw new ClosedException();
					
				//If we still have room to make more connections.
				if (activeConnections.get() < maxConnections)
				{					
					//We need to make a new connection.				
					connection = createConnection();
					
					//Connect the new connection before handing it out.
					reconnect(connection);			
					
					// Counted only after reconnect succeeds, so a failed connect throws without
					// taking a slot.
					checkOutConnections.incrementAndGet();
					activeConnections.incrementAndGet();
					
					connections.put(connection, connection);
					return connection;
				}
				
			}
			finally
			{
				connectionLock.unlock();
			}		
			
			// Reached when another thread took the last slot while this one waited for the lock.
			try
			{
				connection = connectionQueue.poll(timeout, TimeUnit.MILLISECONDS);
				
				//Cant get a connection within the given timeout.
				if (connection == null)					
					throw new ConnectionAcquireException("Timeout expired while waiting for a connection.");
				
				if (connection.isClosed())
					reconnect(connection);
				
				return connection;
			}
			catch (InterruptedException e)
			{
				throw new BaseIOException("Current thread was interrupted.", e);
			}	
				
		}
		else
		{
			// One whose socket was closed is reconnected, as on the waiting paths.
			if (connection.isClosed())
				reconnect(connection);
			
			return connection;
		}
		
		
		
	}
	
	
	/**
	 * Connections stay in the map and queue after closing; a later reopen lets getConnection
	 * reconnect them when it hands them out.
	 */
	public void close()
	{
		connectionLock.lock();
		
		try
		{				
			if (closed)
				return;
			
			closed = true;
			
			//Forcibly close all connections which will 
			//fail any active connection.
			for(HttpConnection connection : connections.keySet())
			{
				try
				{
					connection.close();
				}
				catch(Throwable e)
				{}
			}
			
			
		}
		finally
		{
			connectionLock.unlock();
		}
	}
	
	/**
	 * Only clears the flag, so closed pooled connections are reconnected when they are next handed
	 * out.
	 */
	public void reopen()
	{
		connectionLock.lock();
		
		try
		{
			closed = false;
		}
		finally
		{
			connectionLock.unlock();
		}
	}
	
	/**
	 * Returns the connection to the idle queue exactly as checkin does.
	 */
	void connectionClosed(HttpConnection connection)
	{		
		checkOutConnections.decrementAndGet();		
		connectionQueue.add(connection);
	}
	
	/**
	 * Must be called once per handout so the connection can be reused.
	 */
	void checkin(HttpConnection connection)
	{		
		checkOutConnections.decrementAndGet();		
		connectionQueue.add(connection);
	}
	
	/**
	 * Opens a new socket to hostName and port on each call and hands it to the connection.
	 */
	void reconnect(HttpConnection connection)
		throws IOException
	{
		//We need to make a new connection.
		Socket socket = socketFactory.createSocket(hostName, port);
		
		connection.onConnected(socket);
	}
	
	HttpConnection createConnection()
	{
		// Each connection gets its own 4096-byte buffer.
		return new HttpConnection(this, new byte[4096]);
		
	}
}
