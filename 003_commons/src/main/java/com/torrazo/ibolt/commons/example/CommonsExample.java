/*
 * Makes one pass over an XML file: the parsed DOM Document is handed to the XPath query and then,
 * wrapped in a DOMSource, to the XSLT transformation. The transformation's output is collected in
 * memory and printed at the end.
 */
package com.torrazo.ibolt.commons.example;

import java.io.File;
import java.io.StringWriter;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.torrazo.ibolt.commons.logging.LogLevel;
import com.torrazo.ibolt.commons.logging.Logger;
import com.torrazo.ibolt.commons.xml.IBDomUtils;
import com.torrazo.ibolt.commons.xml.IBXPathUtils;
import com.torrazo.ibolt.commons.xml.IBXsltUtils;

/**
 * The commons library's example: parses an XML file, selects nodes with an XPath expression, transforms the
 * document with an XSLT stylesheet and logs each step through Logger.
 * Usage: CommonsExample xmlFile xpath xslFile
 */
public class CommonsExample {
	private static final String MODULE = "general";

	public static void main(String[] args) throws Exception {
		// Fewer than three arguments exit with status 1 before any file is read; extra arguments
		// are ignored.
		if (args.length < 3) {
			System.err.println("Usage: CommonsExample xmlFile xpath xslFile");
			System.exit(1);
		}
		Document doc = IBDomUtils.parseXmlSource(new File(args[0]));
		Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, "parsed " + args[0] + ", root element "
				+ doc.getDocumentElement().getNodeName());

		// The list is raw, so each entry is cast below.
		List nodes = IBXPathUtils.selectNodeList(doc, args[1]);
		Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, args[1] + " selected " + nodes.size() + " node(s)");
		for (Object node : nodes) {
			// An element prints as serialized markup, and any other node prints only its value,
			// such as the text of an attribute.
			System.out.println(node instanceof Element ? IBDomUtils.serializeAsString((Element) node)
					: ((org.w3c.dom.Node) node).getNodeValue());
		}

		Properties params = new Properties();
		// The stylesheet gets a parameter named title; for data/orders.xml it is "Orders of
		// orders.xml", because getName drops the folder.
		params.setProperty("title", "Orders of " + new File(args[0]).getName());
		StringWriter out = new StringWriter();
		IBXsltUtils.transform(new DOMSource(doc), new StreamSource(new File(args[2])), new StreamResult(out), params);
		Logger.logMessage(LogLevel.LEVEL_INFO, MODULE, "transformed with " + args[2]);
		System.out.println(out);
	}
}
