/*
 * Defines HTTP header names as shared constants, each with its UTF-8 bytes for writing and flags
 * for use in requests and responses. Every header made through the public constructor is
 * registered in HEADER_MAP under its lower-cased name, and registering a name twice throws. parse
 * looks a name up ignoring case and returns the registered constant, or a new unregistered
 * instance for an unknown name. Known headers can therefore be compared with ==, while equals,
 * which ignores case, covers the rest.
 */
package com.belrotix.zimmer.sms.planning.http;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Represents a HTTP message header.
 * 
 */
public class HttpHeader {

	/**
	 * Must stay declared above the constants: static fields initialize in order, and each
	 * constant's constructor writes to this map.
	 */
	private static final Map<String, HttpHeader> HEADER_MAP = new ConcurrentHashMap<String, HttpHeader>();

	// //////////////////////////////////////////////////////////////////

	// Request-Header Fields.

	// These headers are used in requests, some also in responses.

	public static final HttpHeader ACCEPT = new HttpHeader("Accept", true, false);

	/**
	 * The second argument marks a request header and the third a response header; Accept-Charset
	 * is request only.
	 */
	public static final HttpHeader ACCEPT_CHARSET = new HttpHeader("Accept-Charset", true, false);

	public static final HttpHeader ACCEPT_ENCODING = new HttpHeader("Accept-Encoding", true, false);

	public static final HttpHeader ACCEPT_LANGUAGE = new HttpHeader("Accept-Language", true, false);

	public static final HttpHeader ACCEPT_RANGES = new HttpHeader("Accept-Ranges", true, true);

	public static final HttpHeader AUTHORIZATION = new HttpHeader("Authorization", true, false);

	public static final HttpHeader CACHE_CONTROL = new HttpHeader("Cache-Control", true, true);

	public static final HttpHeader CONNECTION = new HttpHeader("Connection", true, true);

	public static final HttpHeader COOKIE = new HttpHeader("Cookie", true, true);

	public static final HttpHeader CONTENT_LENGTH = new HttpHeader("Content-Length", true, true);

	public static final HttpHeader CONTENT_TYPE = new HttpHeader("Content-Type", true, true);

	public static final HttpHeader DATE = new HttpHeader("Date", true, true);

	public static final HttpHeader EXPECT = new HttpHeader("Expect", true, false);

	public static final HttpHeader FROM = new HttpHeader("From", true, false);

	public static final HttpHeader HOST = new HttpHeader("Host", true, false);

	public static final HttpHeader IF_MATCH = new HttpHeader("If-Match", true, false);

	public static final HttpHeader IF_MODIFIED_SINCE = new HttpHeader("If-Modified-Since", true,
			false);

	public static final HttpHeader IF_NONE_MATCH = new HttpHeader("If-None-Match", true, false);

	public static final HttpHeader IF_RANGE = new HttpHeader("If-Range", true, false);

	public static final HttpHeader IF_UNMODIFIED_SINCE = new HttpHeader("If-Unmodified-Since", true,
			false);

	public static final HttpHeader MAX_FORWARDS = new HttpHeader("Max-Forwards", true, false);

	public static final HttpHeader PRAGMA = new HttpHeader("Pragma", true, true);

	public static final HttpHeader PROXY_AUTHORIZATION = new HttpHeader("Proxy-Authorization", true,
			true);

	public static final HttpHeader RANGE = new HttpHeader("Range", true, false);

	public static final HttpHeader REFERER = new HttpHeader("Referer", true, false);

	public static final HttpHeader TE = new HttpHeader("TE", true, false);

	public static final HttpHeader UPGRADE = new HttpHeader("Upgrade", true, false);

	public static final HttpHeader USER_AGENT = new HttpHeader("User-Agent", true, false);

	public static final HttpHeader VIA = new HttpHeader("Via", true, true);

	public static final HttpHeader WARN = new HttpHeader("Warn", true, false);

	// //////////////////////////////////////////////////////////////////

	// Response-Header Fields.

	// These headers are used in responses.

	public static final HttpHeader AGE = new HttpHeader("Age", false, true);

	public static final HttpHeader ALLOW = new HttpHeader("Allow", false, true);

	public static final HttpHeader CONTENT_ENCODING = new HttpHeader("Content-Encoding", false, true);

	public static final HttpHeader CONTENT_LANGUAGE = new HttpHeader("Content-Language", false, true);

	public static final HttpHeader CONTENT_LOCATION = new HttpHeader("Content-Location", false, true);

	public static final HttpHeader CONTENT_DISPOSITION = new HttpHeader("Content-Disposition", false, true);

	public static final HttpHeader CONTENT_MD5 = new HttpHeader("Content-MD5", false, true);

	public static final HttpHeader CONTENT_RANGE = new HttpHeader("Content-Range", false, true);

	public static final HttpHeader ETAG = new HttpHeader("ETag", false, true);

	public static final HttpHeader EXPIRES = new HttpHeader("Expires", false, true);

	public static final HttpHeader LAST_MODIFIED = new HttpHeader("Last-Modified", false, true);

	public static final HttpHeader LOCATION = new HttpHeader("Location", false, true);

	public static final HttpHeader REFRESH = new HttpHeader("Refresh", false, true);

	public static final HttpHeader RETRY_AFTER = new HttpHeader("Retry-After", false, true);

	public static final HttpHeader SERVER = new HttpHeader("Server", false, true);

	public static final HttpHeader SET_COOKIE = new HttpHeader("Set-Cookie", false, true);

	public static final HttpHeader TRAILER = new HttpHeader("Trailer", false, true);

	public static final HttpHeader TRANSFER_ENCODING = new HttpHeader("Transfer-Encoding", false,
			true);

	public static final HttpHeader VARY = new HttpHeader("Vary", false, true);

	public static final HttpHeader WARNING = new HttpHeader("Warning", false, true);

	public static final HttpHeader WWW_AUTHENTICATE = new HttpHeader("WWW-Authenticate", false, true);

	// //////////////////////////////////////////////////////////////////

	private boolean request;

	private boolean response;

	/**
	 * Get true if request header.
	 * 
	 * @return the request
	 */
	public boolean isRequest() {
		return this.request;
	}

	/**
	 * Get true if response header.
	 * 
	 * @return the response
	 */
	public boolean isResponse() {
		return this.response;
	}

	/**
	 * UTF-8 bytes of the name, encoded once in the constructor and returned as this same array on
	 * every call.
	 */
	private final byte[] serialized;

	/**
	 * Get the byte-array serialization of name.
	 * 
	 * @return the serialized name.
	 */
	public byte[] getSerialized() {
		return this.serialized;
	}

	/**
	 * Get length of serialized.
	 * 
	 * @return the serialized length.
	 */
	public int getSerializedLength() {
		return this.serialized.length;
	}

	private final String name;

	/**
	 * Get name of the header.
	 * 
	 * @return the name.
	 */
	public String getName() {
		return this.name;
	}

	/**
	 * Public creation always registers, so a second header with a name already known, in any
	 * letter case, throws a RuntimeException; parse is the way to look up or make an unregistered
	 * header.
	 */
	public HttpHeader(final String name, final boolean request, final boolean response) {
		this(name, request, response, true);
	}

	private HttpHeader(final String name, final boolean request, final boolean response,
			final boolean register) {
		this.name = name;
		this.request = request;
		this.response = response;

		byte[] temp = null;
		try {
			// UTF-8 is a charset every Java platform must support, so the catch is not reached and
			// serialized is not left null.
			temp = name.getBytes("UTF-8");
		} catch (final UnsupportedEncodingException e) {
			/* will not happen. */
		}
		this.serialized = temp;

		// Unregistered instances come only from parse, for names not found in the map.
		if (!register) {
			return;
		}
		// Keys are stored and checked lower-cased, so "accept" repeats "Accept" too.
		if (HEADER_MAP.containsKey(name.toLowerCase())) {
			throw new RuntimeException("HttpHeader '" + this.name + "' was already specified.");
		}
		HEADER_MAP.put(name.toLowerCase(), this);
	}

	@Override
	public String toString() {
		return this.name;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof HttpHeader)) {
			return false;
		}
		// Names compare ignoring case, so two parse results for 'X-Trace' and 'x-trace' are
		// distinct objects but equal; hashCode lower-cases the same way to stay consistent.
		return this.name.toLowerCase().equals(((HttpHeader) obj).name.toLowerCase());
	}

	@Override
	public int hashCode() {
		return this.name.toLowerCase().hashCode();
	}

	// //////////////////////////////////////////////////////////////////

	public static HttpHeader parse(final String name) {
		// Lookup is by lower-cased name, so 'CONTENT-LENGTH' returns the CONTENT_LENGTH constant
		// itself, which HttpConnection compares with ==.
		final HttpHeader header = HEADER_MAP.get(name.toLowerCase());
		if (header != null) {
			return header;
		}
		// An unknown name gets a new instance on each call, flagged for both requests and
		// responses and not added to the map, so repeated calls return different but equal
		// objects.
		return new HttpHeader(name, true, true, false);
	}

}
