package com.belrotix.zimmer.sms.planning.http;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A request that carries name/value parameters, URL-encoded either in the query of the request
 * line or as a form body.
 */
public abstract class HttpParameterizedRequest extends HttpRequest {

	/**
	 * The LinkedHashMap sends parameters in insertion order. Setting a name again replaces its
	 * value but keeps its first place.
	 */
	private final Map<String, String> parameters = new LinkedHashMap<String, String>();

	protected HttpParameterizedRequest(String path) {
		super(path);
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	/**
	 * Builds the request line with the parameters as its query, e.g. "GET /download?id=1&s=k
	 * HTTP/1.1" and CRLF.
	 */
	protected byte[] createRequestLine(Map<String, String> parameters) {
		final String query = encode(parameters);
		// There is no "?" when there are no parameters, e.g. "GET /download HTTP/1.1".
		return HttpUtils.encode(getHttpMethod().name() + " " + getPath()
				+ (query == null ? "" : "?" + query) + " HTTP/1.1\r\n");
	}

	/**
	 * The parameters as an application/x-www-form-urlencoded body, or null when there are none.
	 */
	protected byte[] createURLEncoded(Map<String, String> parameters) {
		return HttpUtils.encode(encode(parameters));
	}

	private static String encode(Map<String, String> parameters) {
		if (parameters == null || parameters.isEmpty()) return null;
		final StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> parameter : parameters.entrySet()) {
			if (sb.length() > 0) sb.append('&');
			// URLEncoder writes a space as '+' and other reserved characters as UTF-8 percent
			// escapes, e.g. "a b&c" becomes "a+b%26c".
			sb.append(URLEncoder.encode(parameter.getKey(), StandardCharsets.UTF_8));
			sb.append('=');
			// A null value is sent as "name=" with nothing after the sign.
			if (parameter.getValue() != null) sb.append(URLEncoder.encode(parameter.getValue(), StandardCharsets.UTF_8));
		}
		return sb.toString();
	}
}
