/*
 * Tests NOFHttpUserAgent against a JDK HttpServer on a local ephemeral port. The handler stores
 * the method, headers and body of the last request in fields, which the tests then check. It
 * answers "hello" with 200 for /ok and 404 for any other path. Requests and responses are Maps
 * keyed by names starting with an underscore, such as _url, _formdata, _code, _message and
 * _content.
 */
package GarleRio;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Base64;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

public class NOFHttpUserAgentTest {
	HttpServer server;
	String base;
	String method;
	Headers headers;
	String body;

	HttpServer start() throws Exception {
		// Port 0 lets the system choose a free port; a backlog of 0 uses the system default.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// These fields are set before the response is sent, so they hold this request's data
			// once the agent has its answer.
			method = exchange.getRequestMethod();
			headers = exchange.getRequestHeaders();
			InputStream in = exchange.getRequestBody();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// The whole body is read before answering.
			for (int b; (b = in.read()) != -1; ) {
				data.write(b);
			}
			body = data.toString("UTF-8");
			byte[] answer = "hello".getBytes("UTF-8");
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/ok") ? 200 : 404, answer.length);
			OutputStream out = exchange.getResponseBody();
			out.write(answer);
			out.close();
		});
		server.start();
		return server;
	}

	@Before
	public void startServer() throws Exception {
		server = start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	static Map url(String url) {
		Map request = new HashMap();
		request.put("_url", url);
		return request;
	}

	@Test
	public void getAnswersCodeMessageAndBody() {
		Map response = new NOFHttpUserAgent().request(url(base + "/ok"));
		assertEquals("GET", method);
		assertEquals(200, response.get("_code"));
		assertEquals("OK", response.get("_message"));
		assertEquals("hello", response.get("_content"));
	}

	@Test
	public void postSendsFormDataWithHeadersAndBasicAuthentication() throws Exception {
		Map request = url(base + "/ok");
		Hashtable form = new Hashtable();
		form.put("key", " value ");
		request.put("_formdata", form);
		request.put("_authentication", "a:b");
		Hashtable extra = new Hashtable();
		extra.put("X-Test", "1");
		request.put("_headers", extra);
		request.put("_content-type", "application/x-www-form-urlencoded");
		NOFHttpUserAgent agent = new NOFHttpUserAgent();
		Map response = agent.request(request);
		assertEquals(200, response.get("_code"));
		assertEquals("POST", method);
		assertEquals("Basic YTpi", headers.getFirst("Authorization"));
		assertEquals("1", headers.getFirst("X-Test"));
		assertEquals("application/x-www-form-urlencoded", headers.getFirst("Content-Type"));
		// The value is expected trimmed, and each pair is followed by '&' and the platform line
		// separator.
		assertEquals("key=value&" + System.lineSeparator(), body);
		// With no _authentication given, the same agent is expected to resend the earlier
		// credentials to the same server.
		agent.request(url(base + "/ok"));
		assertEquals("Basic YTpi", headers.getFirst("Authorization"));
		HttpServer other = start();
		try {
			String otherUrl = "http://127.0.0.1:" + other.getAddress().getPort() + "/ok";
			assertEquals(200, agent.request(url(otherUrl)).get("_code"));
			// A server on another port gets no Authorization header from those stored credentials.
			assertNull(headers.getFirst("Authorization"));
			// More than 57 bytes of credentials give more than 76 Base64 characters, the MIME line
			// length, so the check requires the header as one unbroken line.
			String user = "a-user-name-that-makes-the-credentials-longer-than-57-bytes:";
			request = url(otherUrl);
			request.put("_authentication", user + "password");
			agent.request(request);
			assertEquals("Basic " + Base64.getEncoder().encodeToString((user + "password").getBytes()), headers.getFirst("Authorization"));
		} finally {
			other.stop(0);
		}
	}

	@Test
	public void postsMultipartMessage() throws Exception {
		MimeMultipart content = new MimeMultipart("related");
		MimeBodyPart part = new MimeBodyPart();
		part.setText("part text");
		content.addBodyPart(part);
		// The boundary is taken from the multipart's own content type to build the expected
		// header.
		String boundary = new ContentType(content.getContentType()).getParameter("boundary");
		Map response = new NOFHttpUserAgent().requestMultipartMessage(url(base + "/ok"), content);
		assertEquals(200, response.get("_code"));
		// No space is expected after the semicolon.
		assertEquals("multipart/related;boundary=" + boundary, headers.getFirst("Content-Type"));
		assertTrue(body.contains("--" + boundary));
		assertTrue(body.contains("part text"));
		// An error status still returns the response body.
		response = new NOFHttpUserAgent().requestMultipartMessage(url(base + "/missing"), content);
		assertEquals(404, response.get("_code"));
		assertEquals("hello", response.get("_content"));
	}

	@Test
	public void errorStatusIsKeptAndNoAnswerIs503() throws Exception {
		Map response = new NOFHttpUserAgent().request(url(base + "/missing"));
		assertEquals(404, response.get("_code"));
		assertEquals("Not Found", response.get("_message"));
		assertEquals("hello", response.get("_content"));
		// Binding and then closing a socket yields a port with no listener, and the refused
		// connection is expected to be reported as 503.
		ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
		int closed = socket.getLocalPort();
		socket.close();
		assertEquals(503, new NOFHttpUserAgent().request(url("http://127.0.0.1:" + closed + "/")).get("_code"));
	}
}
