/*
 * Wraps the JDK's internal com.sun.org.apache.xml.internal DOMBuilder, which appends received SAX
 * events beneath node.
 */
package com.torrazo.ibolt.commons.xml.proprietary;

import com.sun.org.apache.xml.internal.utils.DOMBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

public class IBStandardDomBuilderFactory {
	public static ContentHandler getDOMBuilder(Document document, Node node) {
		return new DOMBuilder(document, node);
	}
}
