/*
 * Hands out a SAX ContentHandler that builds DOM nodes under node in document, from either the
 * JDK-bundled or the org.apache.xml builder.
 */
package com.torrazo.ibolt.commons.xml.proprietary;

import com.torrazo.ibolt.commons.util.IBUtils;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;

public class IBDomBuilderFactory {
	/**
	 * Read once when the class loads, so later changes to this system property have no effect
	 * here.
	 */
	private static boolean sStandard = IBUtils.toBoolean(System.getProperty("com.torrazo.ibolt.commons.xml.prop.standard"), true);
	
	public static ContentHandler getDOMBuilder(Document document, Node node) {
		if (sStandard) {
			return IBStandardDomBuilderFactory.getDOMBuilder(document, node);
		} else {
			return IBNativeDomBuilderFactory.getDOMBuilder(document, node);
		}
	}
}
