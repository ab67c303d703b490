/*
 * Tests IBHL7Transformer, which converts pipe-delimited HL7 messages to XML and back and derives
 * an XSD from a message. Element names follow a SEGMENT.field.component.subcomponent pattern, and
 * repetitions appear as repeated elements. The texts helper reads the root name and chosen element
 * texts from a written file. Round trips are compared line by line, so segment terminators are not
 * compared, only the segment text.
 */
package com.torrazo.ibolt.commons.xml.transformers;

import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.ibolt.commons.exception.IBRTException;
import com.torrazo.ibolt.commons.xml.IBXmlValidator;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;

class HL7Test {
	/**
	 * In the text block \\ is a single backslash, so MSH.2 is ^~\& and PID.7 holds the escape \T\.
	 * PID.2 keeps its surrounding spaces, and PID.3 has two repetitions split by ~.
	 */
	private static final String ADT = """
			MSH|^~\\&|SND|FAC|RCV|FAC2|20240101||ADT^A01|M1|P|2.3
			PID|1| x |123^^^HOSP~678||Doe^John||Main St\\T\\Co^^Town
			""";

	@TempDir
	Path dir;

	private String p(String name) {
		return dir.resolve(name).toString();
	}

	private List<String> lines(String name) throws IOException {
		return Files.readAllLines(dir.resolve(name), StandardCharsets.ISO_8859_1);
	}

	// root name, then each tag's first text (tag#1: second)
	private String texts(String xml, String... tags) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(p(xml));
		StringBuilder s = new StringBuilder(doc.getDocumentElement().getTagName());
		for (String tag : tags)
			s.append(',').append(doc.getElementsByTagName(tag.replace("#1", "")).item(tag.endsWith("#1") ? 1 : 0).getTextContent());
		return s.toString();
	}

	@Test
	void hl7ToXmlAndBack() throws Exception {
		// The segments end in CRLF here, while the expected round trip below is compared through
		// lines(), which ignores the terminator.
		Files.writeString(dir.resolve("in.hl7"), ADT.replace("\n", "\r\n"));
		IBHL7Transformer.hl7ToXml(p("in.hl7"), p("out.xml"));
		// The root ADT.A01 comes from the components of MSH.9. MSH.1 is the field separator
		// itself, and PID.3#1 is the second repetition, 678. \T\ decodes to &, and PID.2 keeps " x
		// ".
		assertEquals("ADT.A01,|,^~\\&,A01,John,HOSP,678,Main St&Co, x ",
				texts("out.xml", "MSH.1", "MSH.2", "MSH.9.2", "PID.5.2", "PID.3.4", "PID.3#1", "PID.7.1", "PID.2"));
		IBHL7Transformer.xmlToHl7(p("out.xml"), p("back.hl7"));
		assertEquals(ADT.lines().toList(), lines("back.hl7"));
		IBHL7Transformer.xmlToHl7(p("out.xml"), p("trim.hl7"), null, true);
		// The fourth argument true trims field text, so " x " becomes "x" while the rest of the
		// segment is unchanged.
		assertEquals(ADT.lines().toList().get(1).replace(" x ", "x"), lines("trim.hl7").get(1));
	}

	@Test
	void ownSeparatorsSubcomponentsAndEncodings() throws Exception {
		// field #, component $, repetition *, escape !, subcomponent @; no MSH.9: root is HL7
		String msg = "MSH#$*!@#SND#caf\u00e9##ORU$R01\nPID#1#11@X$Y*22#z\n";
		Files.write(dir.resolve("in.hl7"), msg.getBytes(StandardCharsets.ISO_8859_1));
		// The input is read as ISO-8859-1 and the XML is written as UTF-8, so é survives both
		// steps.
		IBHL7Transformer.hl7ToXml(p("in.hl7"), p("out.xml"), "ISO-8859-1", "UTF-8");
		// In PID.2, "11@X$Y*22" splits into component 1 "11@X", whose second subcomponent is X,
		// then component 2 Y, then a second repetition 22.
		assertEquals("HL7,$*!@,caf\u00e9,X,Y,22", texts("out.xml", "MSH.2", "MSH.4", "PID.2.1.2", "PID.2.2", "PID.2#1"));
		IBHL7Transformer.xmlToHl7(p("out.xml"), p("back.hl7"), "ISO-8859-1");
		assertEquals(msg.lines().toList(), lines("back.hl7"));
	}

	@Test
	void hl7ToXsdDescribesTheXml() throws Exception {
		Files.writeString(dir.resolve("in.hl7"), "MSH|^~\\&|S|F|R|F2|2024||ORM^O01|1|P|2.3\nNK1|1|Doe^Jane\nNK1|2|Roe^Rick~Bob^B\n");
		// Writes the XML and a matching XSD in one pass, and the XML must validate against that
		// XSD.
		IBHL7Transformer.hl7ToXml(p("in.hl7"), p("out.xml"), p("opt.xsd"), false, null, null);
		assertTrue(IBXmlValidator.isXmlSourceValid(p("out.xml"), p("opt.xsd")));
		String opt = Files.readString(dir.resolve("opt.xsd"));
		// the repeated segment is declared once, optional and unbounded
		assertEquals(2, opt.split("name=\"NK1\" minOccurs=\"0\" maxOccurs=\"unbounded\">").length);
		IBHL7Transformer.hl7ToXsd(p("in.hl7"), p("req.xsd"), true);
		// With the third argument true, the XSD is identical except that no occurrence bounds are
		// written.
		assertEquals(opt.replace(" minOccurs=\"0\" maxOccurs=\"unbounded\"", ""), Files.readString(dir.resolve("req.xsd")));
	}

	@Test
	void badHl7Inputs() throws Exception {
		Files.writeString(dir.resolve("nomsh.hl7"), "PID|1||12345\n");
		IBRTException e = assertThrows(IBRTException.class, () -> IBHL7Transformer.hl7ToXsd(p("nomsh.hl7"), p("o.xsd")));
		// A message without MSH fails with code -12 and a message naming the missing segment. A
		// missing file and malformed XML below give the same code.
		assertEquals(-12, e.getCode());
		assertTrue(e.getLocalizedMessage().contains("Missing MSH segment"), e.getLocalizedMessage());
		assertEquals(-12, assertThrows(IBRTException.class, () -> IBHL7Transformer.hl7ToXml(p("none.hl7"), p("o.xml"))).getCode());
		Files.writeString(dir.resolve("bad.xml"), "<HL7><MSH></HL7>");
		assertEquals(-12, assertThrows(IBRTException.class, () -> IBHL7Transformer.xmlToHl7(p("bad.xml"), p("o.hl7"))).getCode());
	}
}
