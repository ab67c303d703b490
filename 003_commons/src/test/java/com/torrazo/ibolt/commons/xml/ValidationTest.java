/*
 * Exercises IBXmlValidator with paths, Source objects and bytes, covering valid, invalid and
 * malformed documents and a document that names its own schema location. It also checks that
 * IBSchemaCache reuses a compiled Schema until its file's modification time changes. Every file is
 * written into the per-test temporary directory through the write helper, which returns the file's
 * path string.
 */
package com.torrazo.ibolt.commons.xml;

import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.ibolt.commons.exception.IBRTException;
import com.torrazo.ibolt.commons.xml.IBXmlValidator.ValidationResults;
import com.torrazo.ibolt.commons.xml.handlers.IBSchemaCache;
import java.io.*;
import java.nio.file.*;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ValidationTest {
	/**
	 * The schema has no target namespace: order must hold exactly one int qty and carry a required
	 * id.
	 */
	private static final String XSD = """
			<xs:schema xmlns:xs="http://www.w3.org/2001/XMLSchema"><xs:element name="order"><xs:complexType>
				<xs:sequence><xs:element name="qty" type="xs:int"/></xs:sequence><xs:attribute name="id" use="required"/>
			</xs:complexType></xs:element></xs:schema>""";

	@TempDir
	Path dir;

	private String write(String name, String text) throws IOException {
		return Files.writeString(dir.resolve(name), text).toString();
	}

	@Test
	void validDocumentPassesItsSchema() throws Exception {
		// The valid result must also report zero errors and fatal errors, not only isValid.
		ValidationResults r = IBXmlValidator.validateXmlSource(write("ok.xml", "<order id=\"7\"><qty>2</qty></order>"), write("o.xsd", XSD));
		assertTrue(r.isValid() && r.getErrorsCount() + r.getFatalErrorsCount() == 0, r.toString());
		// a missing include is only a warning: it does not make the document invalid
		String inc = write("inc.xsd", XSD.replace("<xs:element name=\"order\">", "<xs:include schemaLocation=\"missing.xsd\"/><xs:element name=\"order\">"));
		r = IBXmlValidator.validateXmlSource(write("ok.xml", "<order id=\"7\"><qty>2</qty></order>"), inc);
		// The include of a file that does not exist raises a warning only, so the result stays
		// valid and counts at least one warning.
		assertTrue(r.isValid() && r.getWarningsCount() > 0, r.toString());
	}

	@Test
	void invalidDocumentGivesErrors() throws Exception {
		String xsd = write("o.xsd", XSD);
		ValidationResults r = IBXmlValidator.validateXmlSource(write("bad.xml", "<order><qty>2</qty></order>"), xsd);
		assertEquals(1, r.getErrorsCount(), r.toString()); // no id
		// The Source overload takes a document from a reader and the schema from a file; the
		// non-int qty makes it invalid.
		r = IBXmlValidator.validateXmlSource(new StreamSource(new StringReader("<order id=\"1\"><qty>x</qty></order>")), new StreamSource(new File(xsd)));
		assertFalse(r.isValid(), r.toString());
		// no schema argument: the document's own schema location
		String head = "<order xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"" + new File(xsd).toURI() + "\" ";
		// With no schema argument, validation follows xsi:noNamespaceSchemaLocation, which here
		// points at o.xsd by file URI.
		assertTrue(IBXmlValidator.validateXmlSource(write("a.xml", head + "id=\"1\"><qty>1</qty></order>")).isValid());
		assertFalse(IBXmlValidator.validateXmlSource(write("b.xml", head + "><qty>1</qty></order>")).isValid());
	}

	@Test
	void wellFormedness() throws Exception {
		assertTrue(IBXmlValidator.isXmlSourceWellFormed(write("free.xml", "<any><thing/></any>")));
		assertFalse(IBXmlValidator.isXmlSourceWellFormed(write("broken.xml", "<any><thing></any>")));
		// A byte-array source with a null schema and "$NONE$" reports the mismatched end tag as
		// one fatal error instead of throwing.
		assertEquals(1, IBXmlValidator.validateXmlSource("<a><b></a>".getBytes(), null, "$NONE$").getFatalErrorsCount());
		// A missing file is reported as not well-formed rather than raising an exception.
		assertFalse(IBXmlValidator.isXmlSourceWellFormed(dir.resolve("missing.xml").toString()));
		// The Object cast selects that overload; a null source gives code -2.
		assertEquals(-2, assertThrows(IBRTException.class, () -> IBXmlValidator.validateXmlSource((Object) null, null)).getCode());
	}

	@Test
	void schemaCacheReusesUntilFileChanges() throws Exception {
		File file = new File(write("cache.xsd", XSD));
		Schema first = IBSchemaCache.getSchema(file.getPath());
		// A path string and a StreamSource for the same file hit the same cache entry and return
		// the identical Schema.
		assertSame(first, IBSchemaCache.getSchema(new StreamSource(file)));
		// Moving the modification time five seconds ahead makes the cache see a changed file and
		// compile a new Schema.
		assertTrue(file.setLastModified(file.lastModified() + 5000));
		assertNotSame(first, IBSchemaCache.getSchema(file.getPath()));
		// Removing the closing tag makes the schema unparsable, which surfaces as IBRTException.
		assertThrows(IBRTException.class, () -> IBSchemaCache.getSchema(write("bad.xsd", XSD.replace("</xs:schema>", ""))));
	}
}
