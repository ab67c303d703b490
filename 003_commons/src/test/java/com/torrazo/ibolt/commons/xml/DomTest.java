/*
 * Checks IBDomUtils and IBDom3Utils: parsing from strings, files and URLs, and serializing to
 * files, strings and stream results. It also covers attribute lookups with and without case, coded
 * errors, and DTD resolution through the IBEntityResolver cache. ORDER nests one item inside box
 * so that descendant and child-only searches give different answers. The cache test sets system
 * properties and then loads the library in a new class loader, because the resolver reads them
 * once on loading. It calls the parser by reflection and clears the properties at the end.
 */
package com.torrazo.ibolt.commons.xml;

import static com.torrazo.ibolt.commons.xml.IBDomUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.ibolt.commons.exception.IBRTException;
import com.torrazo.ibolt.commons.util.IBStringUtils;
import com.torrazo.ibolt.commons.xml.handlers.IBEntityResolver;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class DomTest {
	/**
	 * SKUs b2 and B2 differ only in case: b2 sits inside box, while B2 is a direct child of o.
	 */
	static final String ORDER = "<o><item sku='A1'>Pen</item><box><item sku='b2'>Ink</item></box><item sku='B2'>Pad</item></o>";

	@Test
	void parsesAndSerializesThroughFilesAndUrls(@TempDir Path tmp) {
		Document doc = parseXmlString(ORDER);
		File file = tmp.resolve("order.xml").toFile();
		serialize(doc, file.getPath());
		// item(2) is Pad, the third item in document order.
		assertEquals("Pad", parseXmlSource(file).getElementsByTagName("item").item(2).getTextContent());
		assertEquals(3, parseXmlSource(file.toURI().toString()).getElementsByTagName("item").getLength());
		// The requested encoding appears in the XML declaration.
		assertTrue(serializeAsString(doc, "ISO-8859-1").contains("encoding=\"ISO-8859-1\""));
		StringWriter bare = new StringWriter();
		// These flags give output with no XML declaration, starting at the root.
		serialize(doc, new StreamResult(bare), null, null, true, false);
		assertTrue(bare.toString().startsWith("<o>"), bare.toString());
		// a string is characters already: the declared encoding does not change its text
		assertEquals("\u00e9", parseXmlString("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?><a>\u00e9</a>").getDocumentElement().getTextContent());
		// a non-validating parse skips the missing DTD; the DOCTYPE is written back
		Document typed = parseXmlString("<!DOCTYPE n PUBLIC '-//T//N//EN' 'missing.dtd'><n/>");
		assertTrue(serializeAsString(typed).contains("<!DOCTYPE n PUBLIC \"-//T//N//EN\" \"missing.dtd\">"));
	}

	@Test
	void findsElementsByAttributeValueWithAndWithoutCase() {
		Element root = parseXmlString(ORDER).getDocumentElement();
		// any descendant, first in document order
		assertEquals("Ink", getElementByAttrVal(root, "item", "sku", "B2").getTextContent());
		assertEquals("Ink", getElementByAttrVal(root, "item", "sku", "B2", false).getTextContent());
		assertEquals("Pad", getElementByAttrVal(root, "item", "sku", "B2", true).getTextContent());
		// direct children only
		assertEquals("Pad", getChildNodeByAttrVal(root, "sku", "b2").getTextContent());
		assertEquals("Pad", getChildNodeByAttrVal(root, "sku", "b2", false).getTextContent());
		assertNull(getChildNodeByAttrVal(root, "sku", "b2", true));
		assertEquals("Pen", getChildNodeByAttrVal(root, "sku", "A1", true).getTextContent());
		// whitespace between the children is skipped
		Element indented = parseXmlString("<o>\n <i sku='A1'>Pen</i>\n</o>").getDocumentElement();
		assertEquals("Pen", getChildNodeByAttrVal(indented, "sku", "a1").getTextContent());
	}

	@Test
	void reportsBadInputAsCodedExceptions(@TempDir Path tmp) {
		// A missing file comes back as IBRTException rather than an IO exception.
		assertThrows(IBRTException.class, () -> parseXmlSource(tmp.resolve("none.xml").toFile()));
		// getDocBuilder with xsd throws code -1.
		assertEquals(-1, assertThrows(IBRTException.class, () -> getDocBuilder("xsd")).getCode());
	}

	@Test
	void dom3SerializesToStringsAndSystemIds(@TempDir Path tmp) {
		Document doc = parseXmlString(ORDER);
		// Attributes are written with double quotes, although ORDER uses single quotes.
		assertTrue(IBDom3Utils.serializeAsString(doc).contains("<item sku=\"A1\">Pen</item>"));
		File file = tmp.resolve("dom3.xml").toFile();
		// The target is given as a file URI, and success is reported as true.
		assertTrue(IBDom3Utils.serialize(doc, file.toURI().toString()));
		assertEquals(3, parseXmlSource(file).getElementsByTagName("item").getLength());
	}

	@Test
	void resolvesDtdsThroughTheLocalEntityCache(@TempDir Path tmp) throws Exception {
		String dtd = "<!ELEMENT n (#PCDATA)><!ATTLIST n kind CDATA 'memo'>";
		// The cache folder name comes from flattenChars, so the test derives it with the same
		// function rather than writing it out.
		Path cache = tmp.resolve("cache"), remote = Files.writeString(tmp.resolve("remote.dtd"), dtd);
		Files.writeString(Files.createDirectories(cache.resolve(IBStringUtils.flattenChars("-//T//A//EN"))).resolve("a.dtd"), dtd);
		// the folder is read once, when IBEntityResolver loads: load the library afresh after setting it
		String key = "com.torrazo.ibolt.commons.xml.handlers.IBEntityResolver.folder";
		String search = "com.torrazo.ibolt.commons.xml.handlers.IBEntityResolver.systemIdCache";
		System.setProperty(key, cache.toString());
		System.setProperty(search, "true");
		String gone = tmp.resolve("gone.dtd").toUri().toString();
		// Copies found by system id live under SYSTEMID_CACHE_FOLDER, in a folder named by
		// flattening the system id. gone.dtd itself is never created.
		Path local = cache.resolve(IBEntityResolver.SYSTEMID_CACHE_FOLDER).resolve(IBStringUtils.flattenChars(gone));
		Files.writeString(Files.createDirectories(local).resolve("s.dtd"), dtd);
		// Every class path entry goes into a fresh loader whose parent is the platform loader, so
		// IBDomUtils and IBEntityResolver load again and read the properties just set.
		String[] cp = System.getProperty("java.class.path").split(File.pathSeparator);
		URL[] urls = new URL[cp.length];
		for (int i = 0; i < cp.length; i++) {
			urls[i] = new File(cp[i]).toURI().toURL();
		}
		try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getPlatformClassLoader())) {
			// Reflection is needed because the class in the new loader is not the one this test
			// was compiled against.
			Method parse = loader.loadClass(IBDomUtils.class.getName()).getMethod("parseXmlSource", File.class, String.class);
			// from the cache folder named after the public id, and fetched from the system id into it
			for (String ids : new String[] { "'-//T//A//EN' 'missing.dtd'", "'-//T//B//EN' '" + remote.toUri() + "'" }) {
				// The DTD default attribute kind=memo proves the DTD was read. For A it comes from
				// the cache folder; for B it is fetched from the remote file and saved under B's
				// flattened public id.
				Document doc = (Document) parse.invoke(null, note(tmp, ids, "hi"), "dtd");
				assertEquals("memo", doc.getDocumentElement().getAttribute("kind"));
			}
			assertEquals(dtd, Files.readString(cache.resolve(IBStringUtils.flattenChars("-//T//B//EN")).resolve("remote.dtd")));
			// the fetched copy serves later parses when its source is gone
			Files.delete(remote);
			// remote.dtd is deleted, so this parse can only get the DTD from the saved copy.
			Document again = (Document) parse.invoke(null, note(tmp, "'-//T//B//EN' '" + remote.toUri() + "'", "hi"), "dtd");
			assertEquals("memo", again.getDocumentElement().getAttribute("kind"));
			File invalid = note(tmp, "'-//T//A//EN' 'missing.dtd'", "<b/>");
			// The DTD allows only text in n, so <b/> fails validation. The cause's class is
			// compared by name because it comes from the other loader.
			Throwable bad = assertThrows(InvocationTargetException.class, () -> parse.invoke(null, invalid, "dtd")).getCause();
			assertEquals(IBRTException.class.getName(), bad.getClass().getName());
			// a system id alone is looked up in the read-only copies when the property asks for it
			File bySystemId = Files.writeString(tmp.resolve("s.xml"), "<!DOCTYPE n SYSTEM '" + gone + "'><n>hi</n>").toFile();
			assertEquals("memo", ((Document) parse.invoke(null, bySystemId, "dtd")).getDocumentElement().getAttribute("kind"));
		} finally {
			// Clearing in finally keeps the properties from reaching later tests.
			System.clearProperty(key);
			System.clearProperty(search);
		}
	}

	/**
	 * Each call creates a new uniquely named file, so one folder can hold several notes.
	 */
	static File note(Path dir, String ids, String body) throws Exception {
		return Files.writeString(Files.createTempFile(dir, "n", ".xml"), "<!DOCTYPE n PUBLIC " + ids + "><n>" + body + "</n>").toFile();
	}
}
