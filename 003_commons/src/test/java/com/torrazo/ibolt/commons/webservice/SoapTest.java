/*
 * Tests IBSoapUtils.sendSOAPMessage against a local JDK HttpServer that records the request
 * headers and body and answers with a SOAP envelope. The path /fault returns a Fault with status
 * 500; any other path returns an envelope whose body holds m:pong. Requests are parsed
 * namespace-aware, and received parses the recorded body again to find the Header or Body the
 * client sent. Each test sends first and then reads the static volatile fields filled by the
 * server thread.
 */
package com.torrazo.ibolt.commons.webservice;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;
import com.torrazo.ibolt.commons.exception.IBRTException;
import com.torrazo.ibolt.commons.xml.IBDomUtils;
import java.net.InetSocketAddress;
import java.util.Properties;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class SoapTest {
	/**
	 * %s takes the body content. The success answer pads it with whitespace, so the client has to
	 * skip text nodes to reach pong.
	 */
	static final String ENV = "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>%s</s:Body></s:Envelope>";
	static HttpServer server;
	static String base;
	static volatile String body;
	static volatile Headers headers;

	@BeforeAll
	static void start() throws Exception {
		server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", ex -> {
			headers = ex.getRequestHeaders();
			body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
			boolean fault = ex.getRequestURI().getPath().equals("/fault");
			String out = String.format(ENV, fault
					? "<s:Fault><faultcode>s:Server</faultcode><faultstring>boom</faultstring></s:Fault>"
					: "\n  <m:pong xmlns:m=\"urn:m\"><m:n>42</m:n></m:pong>\n");
			byte[] b = out.getBytes(UTF_8);
			ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
			// The fault is paired with status 500, as SOAP 1.1 over HTTP uses for faults.
			ex.sendResponseHeaders(fault ? 500 : 200, b.length);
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

	/** SAAJ takes only namespace-aware documents. */
	static Document parseNs(String xml) {
		return IBDomUtils.parseXmlString(xml, null, IBDomUtils.getDocBuilder(null, null, true, false));
	}

	static Document request() {
		return parseNs("<m:ping xmlns:m=\"urn:m\">hi</m:ping>");
	}

	/** The first element child of the named SOAP element (Header or Body) in the request the server got. */
	static Element received(String part) {
		Document env = parseNs(body);
		// Looked up by the envelope namespace, so any prefix the client chose still matches. The
		// assert prints the whole body when the element is absent.
		Element el = (Element) env.getElementsByTagNameNS("http://schemas.xmlsoap.org/soap/envelope/", part).item(0);
		assertNotNull(el, body);
		return el;
	}

	@Test
	void sendSoapMessagePostsTheBodyAndReturnsTheResponseBody() throws Exception {
		Document resp = IBSoapUtils.sendSOAPMessage(request(), base + "/svc", "urn:m#ping");
		assertEquals("urn:m#ping", headers.getFirst("SOAPAction"));
		assertTrue(headers.getFirst("Content-Type").startsWith("text/xml"));
		// getFirstChild expects no whitespace before the payload inside the sent Body.
		Element ping = (Element) received("Body").getFirstChild();
		assertEquals("urn:m", ping.getNamespaceURI());
		assertEquals("ping", ping.getLocalName());
		assertEquals("hi", ping.getTextContent());
		// The returned document is rooted at pong itself, not at the envelope or Body, with the
		// padding whitespace dropped.
		Element root = resp.getDocumentElement();
		assertEquals("urn:m", root.getNamespaceURI());
		assertEquals("pong", root.getLocalName());
		assertEquals("42", root.getTextContent());
		// the request as bytes
		byte[] xml = "<m:ping xmlns:m='urn:m'>hi</m:ping>".getBytes(UTF_8);
		// The byte form reaches the same pong root without a prebuilt Document.
		assertEquals("pong", IBSoapUtils.sendSOAPMessage(xml, base + "/svc", "urn:m#ping", null).getDocumentElement().getLocalName());
	}

	@Test
	void soapFaultAndMissingArgumentsRaiseCodedExceptions() {
		IBSoapFaultException e = assertThrows(IBSoapFaultException.class,
				() -> IBSoapUtils.sendSOAPMessage(request(), base + "/fault", "urn:m#ping"));
		// The fault string appears both in the fault object and in the -10 message.
		assertEquals(-10, e.getCode());
		assertEquals("boom", e.getFault().getFaultString());
		assertEquals("SOAP fault returned: boom", e.getLocalizedMessage());
		// A null request document gives -2.
		IBRTException m = assertThrows(IBRTException.class, () -> IBSoapUtils.sendSOAPMessage((Document) null, base + "/svc", "a"));
		assertEquals(-2, m.getCode());
	}

	@Test
	void authorizationHttpHeadersAndSoapHeadersAreSent() throws Exception {
		Properties http = new Properties();
		http.setProperty("X-Trace", "t1");
		Document xmlHdr = parseNs("<h:Ctx xmlns:h=\"urn:h\">c</h:Ctx>");
		// The single row yields an element Token in namespace urn:t with text abc inside the SOAP
		// Header.
		String[][] soapHdrs = { { "Token", "t", "urn:t", "abc" } };
		// This overload also takes a document builder, credentials, a charset, HTTP header
		// properties, a header document and header rows.
		Document resp = IBSoapUtils.sendSOAPMessage(request(), DocumentBuilderFactory.newInstance().newDocumentBuilder(), base + "/svc",
				null, "u", "p", "UTF-8", http, xmlHdr, soapHdrs);
		assertEquals("Basic dTpw", headers.getFirst("Authorization"));
		assertEquals("t1", headers.getFirst("X-Trace"));
		Element hdr = received("Header");
		Element token = (Element) hdr.getElementsByTagNameNS("urn:t", "Token").item(0);
		assertEquals("abc", token.getTextContent());
		// The DOM header document and the array header both end up inside the same SOAP Header.
		assertEquals("c", hdr.getElementsByTagNameNS("urn:h", "Ctx").item(0).getTextContent());
		assertEquals("pong", resp.getDocumentElement().getLocalName());
	}
}
