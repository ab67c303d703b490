/*
 * Runs IBHttpCaller against an in-process JDK HttpServer on a free localhost port, started once
 * for the class and stopped afterwards. The handler records each request's method, raw query,
 * headers and body in static volatile fields and counts hits. A test therefore calls the client
 * and then asserts on what the server last saw, which relies on one request at a time. The path
 * chooses the answer: /fail gives 500, /html a text/html type, and /auth a 401 challenge until an
 * Authorization header arrives. Every other path gets a small XML body.
 */
package com.torrazo.ibolt.commons.webservice;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.torrazo.ibolt.commons.exception.IBRTException;
import com.torrazo.ibolt.commons.webservice.IBHttpCaller.HttpResponse;
import com.torrazo.ibolt.commons.xml.IBDomUtils;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class HttpCallerTest {
	static HttpServer server;
	static String base;
	/**
	 * Written by the server thread and read by the test thread after the call returns, hence
	 * volatile.
	 */
	static volatile String method, query, body;
	static volatile Headers headers;
	/**
	 * Counts every request, including a challenged first attempt, so the credential test can see
	 * how many round trips happened.
	 */
	static final AtomicInteger hits = new AtomicInteger();

	@BeforeAll
	static void start() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the real port once the
		// server has started.
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			hits.incrementAndGet();
			method = ex.getRequestMethod();
			query = ex.getRequestURI().getRawQuery();
			headers = ex.getRequestHeaders();
			// The body is read fully before responding so that the form and multipart tests can
			// inspect it.
			body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
			String path = ex.getRequestURI().getPath(), type = "text/xml; charset=UTF-8", out = "<resp><ok>yes</ok></resp>";
			int status = 200;
			if (path.equals("/fail")) {
				status = 500;
			} else if (path.equals("/html")) {
				type = "text/html";
			} else if (path.equals("/auth") && headers.getFirst("Authorization") == null) {
				status = 401;
				ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"t\"");
			}
			byte[] b = out.getBytes(UTF_8);
			ex.getResponseHeaders().add("Content-Type", type);
			// The exact length is declared, so the response body is sent unchunked.
			ex.sendResponseHeaders(status, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		server.start();
		base = "http://localhost:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	/** The multipart body as "name=value" per part. */
	static List<String> parts(String multipart) {
		List<String> list = new ArrayList<>();
		// DOTALL lets a value span lines. Each match takes the quoted name and the text between
		// the blank line ending the part headers and the next boundary, stripped. The lazy .*?
		// also skips a filename attribute and a Content-Type line.
		Matcher m = Pattern.compile("name=\"([^\"]+)\".*?\r\n\r\n(.*?)\r\n--", Pattern.DOTALL).matcher(multipart);
		while (m.find()) {
			list.add(m.group(1) + "=" + m.group(2).strip());
		}
		return list;
	}

	/**
	 * Wraps executeHttpDocRequest with a fixed <req>hi</req> document and UTF-8. Each caller
	 * chooses raw XML, form or multipart, extra parameters, the parameter name for the document,
	 * and whether the response type is checked.
	 */
	static Document doc(String path, boolean rawXml, boolean multipart, Map<String, Object> params, String prmName, boolean checkType) throws Exception {
		return IBHttpCaller.executeHttpDocRequest(IBDomUtils.parseXmlString("<req>hi</req>"), null, base + path, "UTF-8", null,
				null, null, false, false, null, params, multipart, false, rawXml, prmName, checkType, 5000);
	}

	@Test
	void getSendsQueryParametersAndHeaders() throws Exception {
		Map<String, Object> hdrs = new LinkedHashMap<>();
		hdrs.put("X-One", "v1");
		// An array value is sent as repeated headers, in order.
		hdrs.put("X-Multi", new String[] { "p", "q" });
		Map<String, Object> prms = new LinkedHashMap<>();
		prms.put("name", "a b&c");
		// Parameters follow the URL's own x=0. Spaces become +, & becomes %26 and an array repeats
		// its name, giving x=0&name=a+b%26c&n=1&n=2.
		prms.put("n", new Object[] { "1", "2" });
		HttpResponse r = IBHttpCaller.executeHttpGetRequest(base + "/get?x=0", "UTF-8", null, null, false, true, false, hdrs, prms, 5000);
		try {
			assertEquals("GET", method);
			assertEquals("x=0&name=a+b%26c&n=1&n=2", query);
			assertEquals("v1", headers.getFirst("X-One"));
			assertEquals(List.of("p", "q"), headers.get("X-Multi"));
			assertTrue(r.isStatusOK());
			// getContentType drops the charset parameter the server sent.
			assertEquals("text/xml", r.getContentType());
			assertEquals("<resp><ok>yes</ok></resp>", r.getBodyAsString());
		} finally {
			// release sits in finally so that a failed assertion still frees the response.
			r.release();
		}
	}

	@Test
	void postSendsFormParameters() throws Exception {
		Map<String, Object> prms = new LinkedHashMap<>();
		prms.put("a", "1 2");
		prms.put("b", new Object[] { "x", "y" });
		HttpResponse r = IBHttpCaller.executeHttpPostRequest(base + "/post?k=v", "UTF-8", null, null, false, false, null, prms, false, false, null, 5000);
		// The status is read after release, so it stays available once the response is freed.
		r.release();
		assertEquals(200, r.getStatusCode());
		assertEquals("POST", method);
		// Here the URL query stays in the URL, and the parameters travel as an url-encoded body
		// with repeated names for the array.
		assertEquals("k=v", query);
		assertTrue(headers.getFirst("Content-Type").startsWith("application/x-www-form-urlencoded"));
		assertEquals("a=1+2&b=x&b=y", body);
	}

	@Test
	void multipartPostSendsOnePartPerValue(@TempDir Path dir) throws Exception {
		Map<String, Object> prms = new LinkedHashMap<>();
		prms.put("s", "hello");
		// Each value type becomes one part: a string, bytes, a File sent with its file name, a DOM
		// document with a text/xml type, and a non-ASCII string.
		prms.put("bin", "raw".getBytes(UTF_8));
		prms.put("file", Files.writeString(dir.resolve("f.txt"), "file text").toFile());
		prms.put("doc", IBDomUtils.parseXmlString("<d>1</d>"));
		prms.put("t", "caf\u00e9");
		IBHttpCaller.executeHttpPostRequest(base + "/m", "UTF-8", null, null, false, false, null, prms, true, false, null, 5000).release();
		assertTrue(headers.getFirst("Content-Type").startsWith("multipart/form-data; boundary="));
		List<String> p = parts(body);
		// Parts keep map insertion order, so the first three can be compared by position.
		assertEquals(List.of("s=hello", "bin=raw", "file=file text"), p.subList(0, 3));
		// A loose check, since text such as a declaration may come before the element.
		assertTrue(p.get(3).startsWith("doc=") && p.get(3).endsWith("<d>1</d>"), p.get(3));
		assertEquals("t=caf\u00e9", p.get(4)); // in the given charset
		assertTrue(body.contains("filename=\"f.txt\""));
		assertTrue(body.contains("Content-Type: text/xml; charset=UTF-8"));
	}

	@Test
	void queryToParamsMovesTheUrlQueryIntoTheBody() throws Exception {
		Map<String, Object> prms = new LinkedHashMap<>(Map.of("b", "x"));
		// With queryToParams the URL query moves into the body ahead of the map's values and keeps
		// its encoding as given. The query's b=q therefore comes before b=x.
		IBHttpCaller.executeHttpPostRequest(base + "/q?k=%C3%A9&b=q", "UTF-8", null, null, false, false, null, prms, false, true, null, 5000).release();
		// The server sees no query string at all.
		assertTrue(query == null || query.isEmpty(), query);
		assertEquals("k=%C3%A9&b=q&b=x", body);
		// multipart: a query value joins a same-named parameter, query value first
		prms = new LinkedHashMap<>(Map.of("b", "x"));
		IBHttpCaller.executeHttpPostRequest(base + "/q?k=1&b=q", "UTF-8", null, null, false, false, null, prms, true, true, null, 5000).release();
		assertTrue(query == null || query.isEmpty(), query);
		// Parts are sorted because the order across names is not asserted; the index check then
		// pins q before x within b.
		assertEquals(List.of("b=q", "b=x", "k=1"), parts(body).stream().sorted().toList());
		assertTrue(body.indexOf("\r\nq\r\n") < body.indexOf("\r\nx\r\n"));
	}

	@Test
	void docRequestSendsTheDocumentInEachFormAndParsesTheResponse() throws Exception {
		// rawXml: the serialized document is the whole body
		Document resp = doc("/doc", true, false, null, null, true);
		assertEquals("resp", resp.getDocumentElement().getNodeName());
		assertEquals("yes", resp.getDocumentElement().getTextContent());
		assertTrue(headers.getFirst("Content-Type").startsWith("text/xml"));
		// strip tolerates trailing whitespace after the serialized document.
		assertTrue(body.strip().endsWith("<req>hi</req>"), body);
		// form: the document as text in the named parameter, beside the other parameters
		resp = doc("/doc", false, false, new LinkedHashMap<>(Map.of("id", "7")), "payload", true);
		assertEquals("yes", resp.getDocumentElement().getTextContent());
		// The body is decoded before comparing because the XML is url-encoded inside it. The extra
		// id parameter comes before payload.
		String form = URLDecoder.decode(body, UTF_8).strip();
		assertTrue(form.startsWith("id=7&payload=") && form.endsWith("<req>hi</req>"), form);
		// multipart: a text/xml part named "xml" by default
		resp = doc("/doc", false, true, null, null, true);
		assertEquals("resp", resp.getDocumentElement().getNodeName());
		List<String> p = parts(body);
		// With no name given and no other parameters, exactly one part is sent.
		assertEquals(1, p.size());
		assertTrue(p.get(0).startsWith("xml=") && p.get(0).endsWith("<req>hi</req>"), p.get(0));
		assertTrue(body.contains("Content-Type: text/xml; charset=UTF-8"));
	}

	@Test
	void errorStatusAndNonXmlResponseRaiseCodedExceptions() throws Exception {
		// With the content-type check off, a 500 still raises -13, carrying the reason phrase and
		// the status.
		IBRTException e = assertThrows(IBRTException.class, () -> doc("/fail", true, false, null, null, false));
		assertEquals(-13, e.getCode());
		assertEquals("Operation failed with: Internal Server Error [#500]", e.getLocalizedMessage());
		// With the check on, a 200 answer of type text/html raises -14.
		e = assertThrows(IBRTException.class, () -> doc("/html", true, false, null, null, true));
		assertEquals(-14, e.getCode());
		assertEquals("The response is not XML: text/html", e.getLocalizedMessage());
		e = assertThrows(IBRTException.class, () -> IBHttpCaller.executeHttpGetRequest("", null, null, null, 0));
		assertEquals(-2, e.getCode());
		// plain GET hands the status back instead of throwing
		HttpResponse r = IBHttpCaller.executeHttpGetRequest(base + "/fail", null, null, null, 5000);
		r.release();
		assertFalse(r.isStatusOK());
		assertEquals(500, r.getStatusCode());
	}

	@Test
	void credentialsAnswerTheChallengeOrGoPreemptively() throws Exception {
		int before = hits.get();
		// The first attempt meets the 401 challenge and the credentials follow on a retry, so two
		// requests reach the server.
		HttpResponse r = IBHttpCaller.executeHttpGetRequest(base + "/auth", null, "u", "p", 5000);
		r.release();
		assertEquals(200, r.getStatusCode());
		assertEquals("Basic dTpw", headers.getFirst("Authorization"));
		assertEquals(2, hits.get() - before);
		before = hits.get();
		// In this longer form the Basic header goes with the first request, so only one hit is
		// counted.
		r = IBHttpCaller.executeHttpGetRequest(base + "/auth", null, "u", "p", true, true, false, null, null, 5000);
		r.release();
		assertEquals(200, r.getStatusCode());
		assertEquals(1, hits.get() - before);
	}
}
