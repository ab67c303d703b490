/*
 * Builds an XSD by driving IBSchemaUtils' start/end helpers through a serializer that writes to a
 * temporary file, then checks the result. The written schema must contain the annotation text. It
 * is compiled with the JDK's own SchemaFactory, and that validator must accept the two matching
 * orders and reject each broken one. The helper calls must stay properly nested, since each end
 * call closes the element its start call opened.
 */
package com.torrazo.ibolt.commons.xml;

import static com.torrazo.ibolt.commons.xml.IBSchemaUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.SAXException;

class SchemaWritingTest {

	@Test
	void writesASchemaThatValidatesMatchingDocuments(@TempDir Path tmp) throws Exception {
		Path xsd = tmp.resolve("order.xsd");
		IBContentHandlerWrapper h = new IBContentHandlerWrapper(IBSaxUtils.getSerializerHandler(xsd.toString(), null));
		h.startDocument();
		// Sets the target namespace urn:o with prefix o; the schema root this opens is closed by
		// the plain h.endElement() near the end.
		schemaRoot(h, false, true, "urn:o", new String[] { "o", "urn:o" }, "#all", "extension", "1.2", "orders");
		annotation(h, "Orders");
		startComplexElement(h, "order", null, null);
		startSequense(h, null, null);
		// The last two arguments make item required and repeatable: the valid samples have one or
		// two items, and the sample without items fails.
		simpleElement(h, "item", null, null, "1", "unbounded");
		// The "0" makes price optional; the first valid order has no price.
		startComplexElement(h, "price", "0", null);
		startSimpleContentElement(h);
		// The price carries decimal content extended with an optional currency attribute, so "1.5"
		// with currency='EUR' passes and "cheap" fails.
		startExtensionElement(h, "xsd:decimal");
		attribute(h, "currency", null, "optional");
		endExtensionElement(h);
		endSimpleContentElement(h);
		endComplexElement(h);
		endSequense(h);
		// The required int id is declared after the sequence closes, so it belongs to order
		// itself.
		attribute(h, "id", "xsd:int", "required");
		endComplexElement(h);
		h.endElement();
		h.endDocument();

		assertTrue(Files.readString(xsd).contains("<xsd:documentation>Orders</xsd:documentation>"));
		// Compiling with the JDK's SchemaFactory checks the written file independently of the
		// library's own validator.
		Validator v = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(xsd.toFile()).newValidator();
		v.validate(xml("<o:order xmlns:o='urn:o' id='7'><o:item>Pen</o:item><o:item>Ink</o:item></o:order>"));
		v.validate(xml("<o:order xmlns:o='urn:o' id='7'><o:item>Pen</o:item><o:price currency='EUR'>1.5</o:price></o:order>"));
		// no id, id not an int, no item, unqualified item, price not a number, no namespace
		for (String bad : new String[] { "<o:order xmlns:o='urn:o'><o:item>Pen</o:item></o:order>",
				"<o:order xmlns:o='urn:o' id='x'><o:item>Pen</o:item></o:order>", "<o:order xmlns:o='urn:o' id='7'/>",
				"<o:order xmlns:o='urn:o' id='7'><item>Pen</item></o:order>",
				"<o:order xmlns:o='urn:o' id='7'><o:item>Pen</o:item><o:price>cheap</o:price></o:order>",
				"<order id='7'><item>Pen</item></order>" }) {
			assertThrows(SAXException.class, () -> v.validate(xml(bad)), bad);
		}
	}

	static StreamSource xml(String text) {
		return new StreamSource(new StringReader(text));
	}
}
