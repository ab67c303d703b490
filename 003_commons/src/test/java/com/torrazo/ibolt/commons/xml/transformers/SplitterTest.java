/*
 * Tests IBXmlSplitter.split, which cuts the elements at a given depth into part files of at most a
 * given count. Each part is wrapped in copies of its ancestors, including their attributes, and
 * the return value is the number of parts. Parts are named prefix-NNNNNNNNNN with a ten-digit
 * index counted from 0, and each starts with an XML declaration naming the output encoding.
 */
package com.torrazo.ibolt.commons.xml.transformers;

import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.ibolt.commons.exception.IBRTException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SplitterTest {
	private static final String DECL = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";

	@TempDir
	Path dir;

	private String part(String name) throws Exception {
		// Whitespace between tags is dropped so the parts compare regardless of any indentation
		// the splitter writes.
		return Files.readString(dir.resolve(name), StandardCharsets.ISO_8859_1).replaceAll(">\\s+<", "><").trim();
	}

	@Test
	void splitsChildrenOfRootIntoParts() throws Exception {
		Path src = Files.writeString(dir.resolve("orders.xml"), "<orders n=\"x\">\n\t<i>1</i><i>2</i><i>3</i><i>4</i><i>5</i>\n</orders>");
		// Depth 1 with two per part: five children give ceil(5/2) = 3 parts. The last part holds
		// one child, and each copies the root's n="x".
		assertEquals(3, IBXmlSplitter.split(src.toString(), 1, 2, dir.resolve("o").toString(), "p", null));
		assertEquals(DECL + "<orders n=\"x\"><i>1</i><i>2</i></orders>", part("o/p-0000000000"));
		assertEquals(DECL + "<orders n=\"x\"><i>3</i><i>4</i></orders>", part("o/p-0000000001"));
		assertEquals(DECL + "<orders n=\"x\"><i>5</i></orders>", part("o/p-0000000002"));
	}

	@Test
	void deeperLevelPrefixAndEncoding() throws Exception {
		Path src = Files.writeString(dir.resolve("deep.xml"), "<r><g><i>1</i><i>2</i><i>caf\u00e9</i></g></r>");
		// the part ends with its parent; no prefix: the source name without extension
		assertEquals(2, IBXmlSplitter.split(src.toString(), 2, 2, dir.resolve("o").toString(), null, "ISO-8859-1"));
		String decl = DECL.replace("UTF-8", "ISO-8859-1");
		assertEquals(decl + "<r><g><i>1</i><i>2</i></g></r>", part("o/deep-0000000000"));
		assertEquals(decl + "<r><g><i>caf\u00e9</i></g></r>", part("o/deep-0000000001"));

		// each part is wrapped in its own parent, with that parent's attributes
		Path two = Files.writeString(dir.resolve("two.xml"), "<r>\n <a x=\"1\"><i>1</i></a>\n <b y=\"2\"><i>2</i><i>3</i><i>4</i></b>\n</r>");
		// Parts never mix parents: a gives one part with one item, and b's three items give two
		// parts (2 + 1), for 3 in all.
		assertEquals(3, IBXmlSplitter.split(two.toString(), 2, 2, dir.resolve("t").toString(), null, null));
		assertEquals(DECL + "<r><a x=\"1\"><i>1</i></a></r>", part("t/two-0000000000"));
		assertEquals(DECL + "<r><b y=\"2\"><i>2</i><i>3</i></b></r>", part("t/two-0000000001"));
		assertEquals(DECL + "<r><b y=\"2\"><i>4</i></b></r>", part("t/two-0000000002"));
	}

	@Test
	void badArgumentsAndInputs() throws Exception {
		String src = Files.writeString(dir.resolve("s.xml"), "<r><i>1</i></r>").toString();
		String out = dir.resolve("o").toString();
		// A missing source gives code -6.
		assertEquals(-6, assertThrows(IBRTException.class, () -> IBXmlSplitter.split(dir.resolve("none.xml").toString(), 1, 1, out, null, null)).getCode());
		// Depth 0 is rejected with code -1.
		assertEquals(-1, assertThrows(IBRTException.class, () -> IBXmlSplitter.split(src, 0, 1, out, null, null)).getCode());
		String broken = Files.writeString(dir.resolve("b.xml"), "<r><i>1</r>").toString();
		// A malformed source also fails with IBRTException.
		assertThrows(IBRTException.class, () -> IBXmlSplitter.split(broken, 1, 1, out, null, null));
	}
}
