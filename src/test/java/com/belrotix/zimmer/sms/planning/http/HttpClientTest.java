/*
 * Tests HttpClient against an in-process HttpServer on loopback whose echo handler answers each
 * request with its method, raw query, Content-Type and body. The request path picks the reply
 * framing: /chunked sends a chunked reply, /gzip and /deflate compress it and set
 * Content-Encoding, and any other path sends a fixed length. Each test gets a fresh server and
 * client from start and closes both in stop. clientPorts gathers the remote port of every request,
 * so a size of 1 shows that all of a test's requests went over one connection.
 */
package com.belrotix.zimmer.sms.planning.http;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The client against a small server that echoes each request, framed or encoded as its path says.
 */
@Timeout(value = 20, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class HttpClientTest {
	private HttpServer server;
	/**
	 * A set, so many requests over one connection add a single entry.
	 */
	private final Set<Integer> clientPorts = new HashSet<Integer>();
	private HttpClient client;

	@BeforeEach
	void start() throws IOException {
		// Port 0 binds a free port, and a backlog of 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::echo);
		server.start();
		client = new HttpClient("http://127.0.0.1:" + server.getAddress().getPort(), 5000, 1);
	}

	@AfterEach
	void stop() {
		client.close();
		server.stop(0);
	}

	/**
	 * Each reply is "METHOD rawQuery contentType\nbody", and an absent query or Content-Type
	 * prints as "null", so a plain GET gives "GET null null\n".
	 */
	private void echo(HttpExchange exchange) throws IOException {
		clientPorts.add(exchange.getRemoteAddress().getPort());
		String path = exchange.getRequestURI().getPath();
		byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
				+ exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
				+ new String(exchange.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
		if (path.equals("/gzip") || path.equals("/deflate")) {
			ByteArrayOutputStream encoded = new ByteArrayOutputStream();
			// The try-with-resources closes the compressor before toByteArray, which writes its
			// trailer; reading the bytes earlier would give a truncated stream.
			try (OutputStream output = path.equals("/gzip") ? new GZIPOutputStream(encoded) : new DeflaterOutputStream(encoded)) {
				output.write(body);
			}
			// substring(1) turns "/gzip" into "gzip" and "/deflate" into "deflate".
			exchange.getResponseHeaders().set("Content-Encoding", path.substring(1));
			body = encoded.toByteArray();
		}
		// A length of 0 makes HttpServer send chunked transfer encoding, and a positive length
		// sends Content-Length. The body always holds at least the newline, so the fixed length is
		// never 0.
		exchange.sendResponseHeaders(200, path.equals("/chunked") ? 0 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	/**
	 * Closes the response in finally, so it is released even when the status assertion fails.
	 */
	private String execute(HttpRequest request) throws IOException {
		HttpResponse response = client.execute(request);
		try {
			assertEquals(200, response.getStatusCode());
			return new String(response.getContent().readAllBytes(), UTF_8);
		} finally {
			response.close();
		}
	}

	@Test
	void readsEveryFramingOnOneConnection() throws IOException {
		// The reply body is plain text for all four paths, so the client must decode gzip and
		// deflate itself. The space in "x y" is expected as '+' in the query.
		for (String path : new String[] { "/fixed", "/chunked", "/gzip", "/deflate" }) {
			HttpGetRequest request = HttpGetRequest.createAcceptCompression(path);
			request.setParameter("a", "1");
			request.setParameter("b", "x y");
			assertEquals("GET a=1&b=x+y null\n", execute(request), path);
		}
		HttpResponse chunked = client.execute(new HttpGetRequest("/chunked"));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Reads one byte at a time, so the single-byte read must stop at -1 at the end of the
		// chunk framing.
		for (int b; (b = chunked.getContent().read()) > -1; ) bytes.write(b);
		chunked.close();
		assertEquals("GET null null\n", bytes.toString(UTF_8));

		HttpResponse text = client.execute(new HttpPostTextRequest("/fixed", "\u20ac\u20ac"));
		StringWriter writer = new StringWriter();
		// Each euro sign is 3 UTF-8 bytes, so the 4-byte buffer splits a character across reads,
		// and the written text must still decode whole.
		text.writeContent(writer, new byte[4]);
		assertEquals("POST null null\n\u20ac\u20ac", writer.toString());
		// 4 loop requests plus 2 more, all from one client port.
		assertEquals(1, clientPorts.size());
	}

	@Test
	void sendsEveryBody() throws IOException {
		HttpPostFormRequest form = new HttpPostFormRequest("/fixed");
		form.setParameter("a", "1");
		form.setParameter("b", "x y");
		// A form post sends its parameters in the body with a form Content-Type and no query.
		assertEquals("POST null application/x-www-form-urlencoded\na=1&b=x+y", execute(form));

		HttpPostTextRequest text = new HttpPostTextRequest("/chunked", "{\"k\":\"é\"}");
		text.setHeader(HttpHeader.CONTENT_TYPE, "application/json");
		// The non-ASCII character must survive a UTF-8 body sent to the chunked path.
		assertEquals("POST null application/json\n{\"k\":\"é\"}", execute(text));

		byte[] bytes = "streamed".getBytes(UTF_8);
		assertEquals("POST null null\nstreamed", execute(new HttpPostStreamRequest("/fixed", new ByteArrayInputStream(bytes), bytes.length)));

		HttpMultiPartRequest multiPart = new HttpMultiPartRequest("/fixed");
		multiPart.addPart("f", "v");
		multiPart.addPart("file", new ByteArrayInputStream(bytes), bytes.length, "n.bin", "application/octet-stream");
		String echoed = execute(multiPart);
		// "boundary=" is 9 characters long. The boundary runs from there to the end of the first
		// echoed line, which holds the Content-Type.
		String boundary = echoed.substring(echoed.indexOf("boundary=") + 9, echoed.indexOf('\n'));
		assertTrue(echoed.contains("name=\"f\"\r\n\r\nv\r\n--" + boundary), echoed);
		// The file part must be the last part, closed by "--boundary--\r\n".
		assertTrue(echoed.endsWith("filename=\"n.bin\"\r\nContent-Type: application/octet-stream\r\n\r\nstreamed\r\n--"
				+ boundary + "--\r\n"), echoed);

		assertEquals("GET null null\n", execute(new HttpGetRequest("/fixed")));
		assertEquals(1, clientPorts.size());

		// A reopened client connects its closed connection again before it sends.
		client.close();
		client.reopen();
		assertEquals("POST null null\nstreamed", execute(new HttpPostStreamRequest("/fixed", new ByteArrayInputStream(bytes), bytes.length)));
	}

	@Test
	void bodyCutShortFails() throws Exception {
		// The raw socket lets the reply break HTTP framing, which HttpServer would not send.
		try (ServerSocket raw = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			new Thread(() -> {
				try (Socket socket = raw.accept()) {
					// A single read takes in the short GET, so the request is consumed before the
					// reply is written.
					socket.getInputStream().read(new byte[4096]);
					// Announces chunked encoding and sends one 3-byte chunk with no CRLF after its
					// data and no final chunk.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3\r\nabc".getBytes(UTF_8));
					// Shutting down output gives the client end-of-stream. The read that follows
					// blocks until the client closes, so the socket is not closed first.
					socket.shutdownOutput();
					socket.getInputStream().read();
				} catch (IOException ignored) {
				}
			}).start();
			HttpResponse response = new HttpClient("http://127.0.0.1:" + raw.getLocalPort()).execute(new HttpGetRequest("/"));
			// The failure appears when the body is read, not when execute returns the headers.
			IOException cut = assertThrows(IOException.class, () -> response.getContent().readAllBytes());
			assertEquals("Unexpected end of data.  Expected the chunk terminator.", cut.getMessage());
		}
	}
}
