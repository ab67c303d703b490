/*
 * Tests the SAX helpers in IBSaxUtils, which parse a string into a handler, optionally against a
 * schema or with parser features. It also tests IBContentHandlerWrapper, which writes events
 * through a serializer or builds them into a DOM. The shared collect handler appends a compact
 * trace of each start tag and text run to seen. JUnit Jupiter by default creates a new test
 * instance for each test method, so every test starts with an empty trace.
 */
package com.torrazo.ibolt.commons.xml;

import static com.torrazo.ibolt.commons.xml.IBSaxUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.ibolt.commons.exception.IBRTException;
import com.torrazo.ibolt.commons.xml.handlers.IBDefaultHandler;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;

class SaxTest {
	final StringBuilder seen = new StringBuilder();
	final IBDefaultHandler collect = new IBDefaultHandler() {
		@Override
		public void startElement(String uri, String local, String qName, Attributes atts) {
			// The trace for a start tag is '<', the namespace URI, '|', the qName, and then the
			// first attribute's value if there is one. For example, <order id='7'> with no
			// namespace gives "<|order7". End tags are not recorded.
			seen.append('<').append(uri).append('|').append(qName).append(atts.getLength() > 0 ? atts.getValue(0) : "");
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			seen.append(ch, start, length);
		}
	};

	@Test
	void parsesIntoAHandler() {
		parseXmlSource(collect, source("<order id='7'><item>Pen</item><item>Ink</item></order>"));
		// Text follows its start tag directly because end tags leave no mark, so the two items
		// read "<|itemPen<|itemInk".
		assertEquals("<|order7<|itemPen<|itemInk", seen.toString());
	}

	@Test
	void wrapperWritesThroughTheSerializerInTheRequestedEncoding() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The wrapper wraps another wrapper around the serializer, so every event must pass
		// through both layers to reach the bytes.
		IBContentHandlerWrapper h = new IBContentHandlerWrapper(new IBContentHandlerWrapper(
				getSerializerHandler(bytes, new String[][] { { "encoding", "ISO-8859-1" }, { "indent", "no" } })));
		h.startDocument();
		// An attribute added before startElement goes onto that element.
		h.addAttribute("id", "7");
		h.startElement("order");
		// clearAttributes keeps id off the elements that follow; the expected output shows item
		// without it.
		h.clearAttributes();
		h.element("item", "Café");
		// An element given no text is written as the empty tag <empty/>.
		h.element("empty");
		h.endElement();
		h.endDocument();
		// The bytes are decoded as ISO-8859-1, so é must have been written as one Latin-1 byte.
		// The regex also requires the XML declaration to name that encoding.
		String xml = bytes.toString(StandardCharsets.ISO_8859_1);
		assertTrue(xml.matches("<\\?xml [^>]*\"ISO-8859-1\".*<order id=\"7\"><item>Café</item><empty/></order>"), xml);
	}

	@Test
	void domBuilderAppendsUnderTheGivenNodeOrTheRoot() throws Exception {
		Document doc = IBDomUtils.parseXmlString("<order><lines/></order>");
		Node lines = doc.getDocumentElement().getFirstChild();
		// With a node argument, new elements are appended under that node; the next line, without
		// one, appends under the document element.
		new IBContentHandlerWrapper(getDOMBuilderHandler(doc, lines)).element("item", "Pen");
		new IBContentHandlerWrapper(getDOMBuilderHandler(doc)).element("total", "1");
		assertEquals("Pen", lines.getFirstChild().getTextContent());
		assertEquals("1", doc.getDocumentElement().getLastChild().getTextContent());
	}

	@Test
	void validatesAgainstAGivenSchemaAndChecksArguments() {
		byte[] xsd = ("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:o'>"
				+ "<xs:element name='qty' type='xs:int'/></xs:schema>").getBytes(StandardCharsets.UTF_8);
		// The schema is passed as bytes under the "schema" key. The trace shows the element's
		// namespace URI, urn:o.
		parseXmlSource(collect, source("<qty xmlns='urn:o'>5</qty>"), "schema", xsd);
		assertEquals("<urn:o|qty5", seen.toString());
		// "x" is not an xs:int, so the validation error surfaces as an IBRTException.
		assertThrows(IBRTException.class, () -> parseXmlSource(collect, source("<qty xmlns='urn:o'>x</qty>"), "schema", xsd));
		// An unrecognised key ("xsd") and, on the next line, a value of the wrong type (an
		// Integer) both give error code -1.
		assertEquals(-1, assertThrows(IBRTException.class, () -> parseXmlSource(collect, source("<a/>"), "xsd", null)).getCode());
		assertEquals(-1, assertThrows(IBRTException.class, () -> parseXmlSource(collect, source("<a/>"), "schema", 5)).getCode());
	}

	@Test
	void resolvesExternalEntitiesOnlyWhenTheFeatureIsSet(@TempDir Path tmp) throws Exception {
		Path secret = Files.writeString(tmp.resolve("secret.txt"), "SECRET");
		String xml = "<!DOCTYPE a [<!ENTITY s SYSTEM '" + secret.toUri() + "'>]><a>&s;</a>";
		// By default the external entity is not expanded, so the trace holds only the start tag.
		parseXmlSource(collect, source(xml));
		assertEquals("<|a", seen.toString());
		Object[][] features = { { "http://xml.org/sax/features/external-general-entities", "true" } };
		// Features are given as name/value pairs, with the value as the string "true". The trace
		// keeps the first parse's "<|a" and adds the expanded file text.
		parseXmlSource(collect, source(xml), null, null, false, features, null);
		assertEquals("<|a<|aSECRET", seen.toString());
	}

	static InputSource source(String xml) {
		return new InputSource(new StringReader(xml));
	}
}
