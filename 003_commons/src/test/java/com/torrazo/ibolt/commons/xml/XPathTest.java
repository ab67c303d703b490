/*
 * Tests IBXPathUtils selection as a node list, a single node, a string value and a NodeIterator,
 * each relative to the context node passed in. It also covers attribute-match expressions built by
 * generateNodeAttrXPath. The NS document mixes items in urn:orders with one unqualified item, so
 * namespace handling shows in the counts. Prefixes resolve either from name/URI pairs or from the
 * namespace declaration of a given node.
 */
package com.torrazo.ibolt.commons.xml;

import static com.torrazo.ibolt.commons.xml.IBXPathUtils.*;
import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.ibolt.commons.exception.IBRTException;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.NodeIterator;

class XPathTest {
	/**
	 * The prefixed queries below only match if this document is parsed with namespace awareness,
	 * as given by this builder.
	 */
	static final Document NS = IBDomUtils.parseXmlString("<o:order xmlns:o='urn:orders'><o:item>Pen</o:item>"
			+ "<item>Plain</item><o:item>Ink</o:item></o:order>", null, IBDomUtils.getDocBuilder(null, null, true, false));

	@Test
	void selectsNodeListsSingleNodesAndStrings() {
		Document doc = IBDomUtils.parseXmlString("<order id='7'><item sku='A1' n='2'>Pen</item><item sku='B2' n='3'>Ink</item></order>");
		// The list is zero-based, so index 1 is the second item, Ink.
		assertEquals("Ink", ((Node) selectNodeList(doc, "/order/item").get(1)).getTextContent());
		Element root = doc.getDocumentElement();
		// The path is relative to the root element, and item[2] is its second item child.
		assertEquals("B2", ((Element) selectSingleNode(root, "item[2]")).getAttribute("sku"));
		assertEquals("7", selectStringValue(root, "@id"));
		// The generated path matches an item by attribute value. A number works as a value, as n=3
		// on the next line shows.
		assertEquals("Pen", selectStringValue(root, generateNodeAttrXPath("item", "sku", "A1")));
		assertEquals("Ink", selectStringValue(root, generateNodeAttrXPath("item", "n", 3)));
		Element people = IBDomUtils.parseXmlString("<p><n s=\"O'Neil\">Tom</n></p>").getDocumentElement();
		// A value holding an apostrophe must still match.
		assertEquals("Tom", selectStringValue(people, generateNodeAttrXPath("n", "s", "O'Neil")));
		// No match gives null rather than an exception.
		assertNull(selectSingleNode(root, "box"));
		// The missing closing bracket makes the expression invalid, which surfaces as
		// IBRTException.
		assertThrows(IBRTException.class, () -> selectSingleNode(doc, "item[@sku='A1'"));
	}

	@Test
	void resolvesPrefixesFromArraysAndNamespaceNodes() {
		// The null URI for the unused prefix is tolerated. //x:item finds only the two urn:orders
		// items and not the plain one.
		String[][] ns = { { "x", "urn:orders" }, { "unused", null } };
		assertEquals(2, selectNodeList(NS, "//x:item", ns).size());
		assertEquals("Ink", selectStringValue(NS, "/x:order/x:item[2]", ns));
		// the prefix and URI of the given node are declared for the expression
		Element root = NS.getDocumentElement();
		// Using the root element as the namespace node declares its o prefix for urn:orders.
		assertEquals(2, selectNodeList(NS, "//o:item", root).size());
		assertEquals("Pen", selectSingleNode(NS, "//o:item", root).getTextContent());
		// Unprefixed item still matches only the element in no namespace, giving Plain.
		assertEquals("Plain", selectStringValue(root, "item", root));
		// Without a namespace source the o prefix is unbound, so the expression fails.
		assertThrows(IBRTException.class, () -> selectNodeList(NS, "//o:item"));
	}

	@Test
	void iteratesNodesInDocumentOrder() {
		StringBuilder seen = new StringBuilder();
		// The union is returned in document order, Pen;Plain;Ink, not as the two sub-results one
		// after the other.
		NodeIterator it = selectNodeIterator(NS, "//o:item | //item", NS.getDocumentElement());
		for (Node n = it.nextNode(); n != null; n = it.nextNode()) {
			seen.append(n.getTextContent()).append(';');
		}
		assertEquals("Pen;Plain;Ink;", seen.toString());
		// An empty result yields an iterator whose first nextNode is null.
		assertNull(selectNodeIterator(NS, "//item/@none").nextNode());
		assertThrows(IBRTException.class, () -> selectNodeIterator(NS, "//item["));
	}
}
