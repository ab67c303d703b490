/*
 * Exercises IBXsltUtils.transform with parameters and output properties, with the stylesheet named
 * by an xml-stylesheet instruction, and with no stylesheet at all. It also checks the
 * IBXsltTemplatesCache reload on a file change and FO-to-PDF rendering through transformFO.
 * Stylesheets are written as files in the temporary directory, because the cache and the
 * stylesheet instruction both work from files.
 */
package com.torrazo.ibolt.commons.xml;

import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.ibolt.commons.exception.IBRTException;
import com.torrazo.ibolt.commons.xml.handlers.IBXsltTemplatesCache;
import java.io.*;
import java.nio.file.*;
import javax.xml.transform.Source;
import javax.xml.transform.stream.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XsltTest {
	private static final String XSL = "<xsl:stylesheet version=\"1.0\" xmlns:xsl=\"http://www.w3.org/1999/XSL/Transform\">";
	/**
	 * The who parameter defaults to 'nobody' when the caller sets none.
	 */
	private static final String GREET = XSL + "<xsl:param name=\"who\" select=\"'nobody'\"/>"
			+ "<xsl:template match=\"/doc\"><hi to=\"{$who}\"><n><xsl:value-of select=\"n\"/></n></hi></xsl:template></xsl:stylesheet>";
	private static final String FO = """
			<fo:root xmlns:fo="http://www.w3.org/1999/XSL/Format"><fo:layout-master-set>
			<fo:simple-page-master master-name="m"><fo:region-body/></fo:simple-page-master>
			</fo:layout-master-set><fo:page-sequence master-reference="m">
			<fo:flow flow-name="xsl-region-body"><fo:block>%s</fo:block></fo:flow></fo:page-sequence></fo:root>""";
	/**
	 * Suppresses the XML declaration so the outputs can be compared as exact strings.
	 */
	private static final String[][] NO_DECL = { { "omit-xml-declaration", "yes" } };

	@TempDir
	Path dir;

	private String p(String name) {
		return dir.resolve(name).toString();
	}

	private String write(String name, String text) throws IOException {
		return Files.writeString(dir.resolve(name), text).toString();
	}

	private static Source xml(String text) {
		return new StreamSource(new StringReader(text));
	}

	@Test
	void transformAppliesParamsAndOutputProperties() throws Exception {
		StringWriter out = new StringWriter();
		// Parameters and output properties are both name/value pairs; NO_DECL's one pair is reused
		// among the output properties.
		IBXsltUtils.transform(xml("<doc><n>Bob</n></doc>"), new StreamSource(write("g.xsl", GREET)), new StreamResult(out),
				new String[][] { { "who", "Ann" } }, new String[][] { NO_DECL[0], { "indent", "yes" } });
		// indent-amount left unset defaults to 2
		assertEquals("<hi to=\"Ann\">\n  <n>Bob</n>\n</hi>", out.toString().trim().replace("\r", ""));
	}

	@Test
	void stylesheetChoice() throws Exception {
		write("greet.xsl", GREET);
		// none given: the one the xml-stylesheet instruction names
		StringWriter out = new StringWriter();
		String withPi = write("in.xml", "<?xml-stylesheet type=\"text/xsl\" href=\"greet.xsl\"?><doc><n>Pi</n></doc>");
		// getSource takes the file path, so the relative href greet.xsl resolves next to in.xml.
		// No parameter is set, so who keeps its default.
		IBXsltUtils.transform(IBXsltUtils.getSource(withPi), null, null, null, new StreamResult(out), null, NO_DECL, null, null, null);
		assertEquals("<hi to=\"nobody\"><n>Pi</n></hi>", out.toString());
		// none found or looked for: an error unless the default (identity) transformer is allowed
		assertEquals(-2, assertThrows(IBRTException.class, () -> IBXsltUtils.transform(xml("<doc/>"), null, new StreamResult(out))).getCode());
		StringWriter copy = new StringWriter();
		// With the third argument false and the fourth true, the null stylesheet no longer fails
		// and the input is copied unchanged.
		IBXsltUtils.transform(xml("<doc><n>Id</n></doc>"), null, false, true, new StreamResult(copy), null, NO_DECL, null, null, null);
		assertEquals("<doc><n>Id</n></doc>", copy.toString());
	}

	@Test
	void templatesCacheReusesUntilFileChanges() throws Exception {
		File file = new File(write("cache.xsl", GREET));
		// A path string and a StreamSource for the same file give the identical cached Templates.
		assertSame(IBXsltTemplatesCache.getTemplates(file.getPath()), IBXsltTemplatesCache.getTemplates(new StreamSource(file)));
		Files.writeString(file.toPath(), XSL + "<xsl:output method=\"text\"/><xsl:template match=\"/\">new</xsl:template></xsl:stylesheet>");
		// The timestamp is pushed ahead so the cache sees a change even if the rewrite lands
		// within the file system's timestamp granularity.
		assertTrue(file.setLastModified(System.currentTimeMillis() + 5000));
		StringWriter out = new StringWriter();
		IBXsltUtils.transform(xml("<doc/>"), new StreamSource(file), new StreamResult(out));
		assertEquals("new", out.toString()); // reloaded
		// a stylesheet Xalan rejects
		String bad = write("bad.xsl", XSL + "<xsl:template/></xsl:stylesheet>");
		// An xsl:template with neither match nor name is rejected, and the failure surfaces as
		// IBRTException.
		assertThrows(IBRTException.class, () -> IBXsltUtils.transform(xml("<doc/>"), new StreamSource(bad), new StreamResult(out)));
	}

	@Test
	void foToPdf() throws Exception {
		// Renders the FO file straight to PDF; a correct file starts with the four bytes %PDF.
		IBXsltUtils.transformFO(write("doc.fo", FO.formatted("Hello")), p("1.pdf"), "PDF");
		assertEquals("%PDF", new String(Files.readAllBytes(Path.of(p("1.pdf"))), 0, 4));
		// XML through an XSLT with a param to FO, then PDF
		String xsl = write("fo.xsl", XSL + "<xsl:param name=\"t\"/><xsl:template match=\"/\">" + FO.formatted("<xsl:value-of select=\"$t\"/>") + "</xsl:template></xsl:stylesheet>");
		// The XSLT fills the block with parameter t, and the resulting FO is rendered to PDF.
		IBXsltUtils.transformFO(xml("<doc/>"), new StreamSource(xsl), p("2.pdf"), "PDF", new String[][] { { "t", "T" } }, null);
		assertEquals("%PDF", new String(Files.readAllBytes(Path.of(p("2.pdf"))), 0, 4));
		// A missing FO file surfaces as FileNotFoundException, not IBRTException.
		assertThrows(FileNotFoundException.class, () -> IBXsltUtils.transformFO(p("none.fo"), p("3.pdf"), "PDF"));
	}
}
