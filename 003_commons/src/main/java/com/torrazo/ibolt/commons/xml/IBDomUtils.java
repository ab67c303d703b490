/*
 * Parses XML from files, system IDs, streams and strings into DOM documents, builds configured
 * JAXP document builders, writes DOM nodes out through a transformer, and looks up child elements
 * and text. Every parse overload ends in parseXmlSource(InputSource, DocumentBuilder, String),
 * which asks the private getDocBuilder for a new builder when none is given. The serialize
 * overloads all end in serialize(Node, Result, Properties), which fills in output defaults before
 * running an identity transform. Failures while parsing, building a builder or transforming come
 * back as IBRTException, while createEmptyDocument and an unsupported encoding in parseXmlString
 * are logged and give null.
 */
package com.torrazo.ibolt.commons.xml;

import com.torrazo.ibolt.commons.exception.IBRTException;
import com.torrazo.ibolt.commons.logging.IBLog;
import com.torrazo.ibolt.commons.logging.IBLogger;
import com.torrazo.ibolt.commons.util.IBUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;

/**
 * Utilities for dealing with DOMs:
 * <ul>
 * <li>Serializing (to DOM and String).</li>
 * <li>Parsing (XML files to DOM).</li>
 * <li>Retrieving an element's direct child.</li>
 * <li>Retrieving an element's child with a specific attribute-value.</li>
 * </ul>
 *
 * @see IBXsltUtils
 *
 */
public final class IBDomUtils {
	/**
	 * Shared static logger, used only to report errors that are logged instead of thrown.
	 */
	private static IBLog sLog = IBLogger.getLog(IBDomUtils.class);

	/**
	 * Private so the class, which has only static members, cannot be instantiated.
	 */
	private IBDomUtils() {
	}

	public static Document parseXmlSource(File xmlSource) {
		return parseXmlSource(xmlSource, null, null);
	}

	public static Document parseXmlSource(File xmlSource, String validationType) {
		return parseXmlSource(xmlSource, null, validationType);
	}

	public static Document parseXmlSource(File xmlSource, DocumentBuilder theParser) {
		return parseXmlSource(xmlSource, theParser, null);
	}

	public static Document parseXmlSource(File xmlSource, DocumentBuilder theParser, String validationType) {
		InputSource src = null;
		String pathname;

		// The absolute path becomes the system ID, giving the parser a base against which relative
		// DTD or entity references in the file can be resolved.
		pathname = xmlSource.getAbsolutePath();
		src = new InputSource(pathname);
		src.setSystemId(pathname);
		return parseXmlSource(src, theParser, validationType);
	}

	public static Document parseXmlSource(String xmlSource, DocumentBuilder theParser) {
		// The string goes to IBXmlUtils.getInputStream and the resulting stream is parsed without
		// a system ID; the validationType overload instead treats the string itself as the system
		// ID.
		return parseXmlSource(IBXmlUtils.getInputStream(xmlSource), theParser);
	}

	public static Document parseXmlSource(String xmlSource) {
		// The cast picks the (String, String) overload; an uncast null would match both the String
		// and the DocumentBuilder overloads and not compile.
		return parseXmlSource(xmlSource, (String)null);
	}

	public static Document parseXmlSource(String xmlSource, String validationType) {
		InputSource src = null;

		src = new InputSource(xmlSource);
		src.setSystemId(xmlSource);
		return parseXmlSource(src, null, validationType);
	}

	public static Document parseXmlSource(
		InputStream xmlSource
		)
	{
		return parseXmlSource(xmlSource, null);
	}

	public static Document parseXmlSource(
		InputStream xmlSource,
		DocumentBuilder theParser
		)
	{
		return(parseXmlSource(new InputSource(xmlSource), theParser, null));
	}

	/**
	 * A supplied parser is used as is and validationType is then ignored; otherwise a new builder
	 * is made for this call only, so an invalid validationType fails here before any parsing.
	 */
	public static Document parseXmlSource(InputSource xmlSource, DocumentBuilder theParser, String validationType) {
		Document retVal;

		if (theParser == null)
		{
			theParser = getDocBuilder(validationType);
		}
		retVal = null;
		try {
			retVal = theParser.parse(xmlSource);
		} catch (Exception e) {
			// Parse, I/O and handler exceptions alike are rethrown unchecked, so callers get no
			// checked exception from any parse overload.
			throw(new IBRTException(e));
		}
		return(retVal);
	}

	public static Document parseXmlString(String xmlString) {
		return parseXmlString(xmlString, null);
	}

	public static Document parseXmlString(String xmlString, String encoding) {
		return parseXmlString(xmlString, encoding, null);
	}

	public static Document parseXmlString(String xmlString, String encoding, DocumentBuilder theParser) {
		Document retVal;
		ByteArrayInputStream stringIn;

		retVal = null;
		// Empty input gives null without touching a parser.
		if (!IBUtils.isEmpty(xmlString)) {
			try {
				if (IBUtils.isEmpty(encoding)) {
					// Without an encoding the characters are read straight from a StringReader, so
					// no byte decoding takes place.
					retVal = parseXmlSource(new InputSource(new StringReader(xmlString)), theParser, null);
				} else {
					// With an encoding the string is first turned into bytes in that encoding, and
					// the parser then decodes those bytes itself.
					stringIn = new ByteArrayInputStream(xmlString.getBytes(encoding));
					retVal = parseXmlSource(stringIn, theParser);
				}
			} catch (UnsupportedEncodingException uee) {
				// An unsupported encoding name is only logged, and the method returns null.
				if (sLog.isErrorEnabled()) {
					sLog.error(uee);
				}
			}
		}
		return (retVal);
	}

	public static Document createEmptyDocument() {
		Document retVal = null;
		try {
			// The default factory is used with no settings, so the builder does not validate and
			// is not namespace aware.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			DocumentBuilder db = dbf.newDocumentBuilder();
			retVal = db.newDocument();
		} catch (ParserConfigurationException pce) {
			// Configuration failures are logged rather than thrown, leaving the caller with null.
			if (sLog.isErrorEnabled()) {
				sLog.error(null, pce);
			}
		} catch (FactoryConfigurationError fce) {
			if (sLog.isErrorEnabled()) {
				sLog.error(null, fce);
			}
		}
		return (retVal);
	}

	/**
	 * A simple (non-validating) document builder
	 */
	public static DocumentBuilder getDocBuilder() {
		return getDocBuilder(null, null, null, null, null, null, (Object[][])null);
	}

	/**
	 * A document builder for the given validation type
	 */
	public static DocumentBuilder getDocBuilder(String validationType) {
		return getDocBuilder(validationType, null, null, null, null, null, (Object[][])null);
	}

	/**
	 * A document builder for the given validation type
	 *
	 * @param customAttributes
	 *	2-D array of custom attributes -- entries whose first element is not a non-empty String are skipped
	 */
	public static DocumentBuilder getDocBuilder(String validationType, Object customAttributes[][]) {
		return getDocBuilder(validationType, null, null, null, null, null, customAttributes);
	}

	/**
	 * namespaceAware is <code>false</code> unless schema validation is requested
	 */
	public static DocumentBuilder getDocBuilder(String validationType, Object xmlSchema) {
		return getDocBuilder(validationType, xmlSchema, null, null, null, null, (Object[][])null);
	}

	/**
	 * Uses the default error handler and entity resolver of <code>IBXmlUtils</code>
	 * unless <code>skipDefaults</code> is set
	 */
	public static DocumentBuilder getDocBuilder(String validationType, Object xmlSchema, boolean namespaceAware, boolean skipDefaults) {
		// The booleans are boxed so the private overload can tell a value that was given from one
		// left as null.
		return getDocBuilder(validationType, xmlSchema, new Boolean(namespaceAware), null, null, new Boolean(skipDefaults), (Object[][])null);
	}

	public static DocumentBuilder getDocBuilder(
		String validationType,
		Object xmlSchema,
		boolean isNamespaceAware,
		ErrorHandler errorHandler,
		EntityResolver entityResolver,
		Object customAttributes[][]
		)
	{
		return getDocBuilder(validationType, xmlSchema, new Boolean(isNamespaceAware), errorHandler, entityResolver, null, customAttributes);
	}

	private static DocumentBuilder getDocBuilder(
		String validationType,
		Object xmlSchema,
		Boolean isNamespaceAware,
		ErrorHandler errorHandler,
		EntityResolver entityResolver,
		Boolean skipDefaults,
		Object customAttributes[][]
		)
	{
		DocumentBuilder retVal;
		boolean isRealValidationType;

		// Only an empty type or schema, dtd, src and $NONE$ (any case) are accepted; any other
		// value, such as "xsd", throws before a factory is created.
		isRealValidationType =
			IBUtils.isEmpty(validationType)
			|| "schema".equalsIgnoreCase(validationType)
			|| "dtd".equalsIgnoreCase(validationType)
			|| "src".equalsIgnoreCase(validationType)
			|| "$NONE$".equalsIgnoreCase(validationType)
			;
		if (!isRealValidationType)
		{
			throw(new IBRTException(-1, "String validationType"));
		}
		validationType = IBUtils.ntz(validationType, "$NONE$");
		if (isNamespaceAware == null)
		{
			isNamespaceAware = Boolean.FALSE;
		}
		// Schema and src validation always switch namespace awareness on, overriding what the
		// caller asked for.
		isNamespaceAware =
			("schema".equalsIgnoreCase(validationType) || "src".equalsIgnoreCase(validationType))
			? Boolean.TRUE
			: isNamespaceAware;
		if (skipDefaults == null)
		{
			skipDefaults = Boolean.FALSE;
		}
		// With skipDefaults set, only the handler and resolver the caller passed are used;
		// otherwise missing ones are filled from IBXmlUtils.
		if (!(skipDefaults.booleanValue()))
		{
			// The default error handler is added only when the type is not $NONE$, because a
			// non-validating builder never gets a handler installed below.
			errorHandler =
				((errorHandler == null) && !("$NONE$".equalsIgnoreCase(validationType)))
				? IBXmlUtils.getDefErrorHandler()
				: errorHandler
				;
			entityResolver = (entityResolver == null) ? IBXmlUtils.getDefEntityResolver() : entityResolver;
		}
		retVal = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// Every accepted type other than $NONE$ turns validation on, so dtd, schema and src
			// all produce a validating builder.
			dbf.setValidating(!("$NONE$".equalsIgnoreCase(validationType)));
			try {
				// decides whether a non-validating parser loads external DTDs
				// referenced in the xml file
				dbf.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", Boolean.FALSE);
			} catch (Exception e) {
				// ignored: the parser may not support this attribute
			}
			dbf.setNamespaceAware(isNamespaceAware.booleanValue());
			// Both schema and src select W3C XML Schema as the schema language, so validation is
			// against XSD rather than a DTD.
			if ("schema".equalsIgnoreCase(validationType) || "src".equalsIgnoreCase(validationType)) {
				dbf.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaLanguage", "http://www.w3.org/2001/XMLSchema");
			}
			// An explicit schema source is passed only for the schema type; with src or a null
			// xmlSchema the parser must find the schema from the document itself.
			if ("schema".equalsIgnoreCase(validationType) && xmlSchema != null) {
				dbf.setAttribute("http://java.sun.com/xml/jaxp/properties/schemaSource", xmlSchema);
			}
			// Each row is read as a name in position 0 and a value in position 1, so a row needs
			// at least two entries; rows with an empty or non-String name are skipped.
			if (customAttributes != null) {
				for (int i = 0; i < customAttributes.length; i++) {
					if (customAttributes[i][0] instanceof String && !IBUtils.isEmpty((String) customAttributes[i][0])) {
						try {
							dbf.setAttribute((String) customAttributes[i][0], customAttributes[i][1]);
						} catch (Exception e) {
							// A rejected custom attribute is logged and skipped so the remaining
							// rows and the builder are still set up.
							if (sLog.isErrorEnabled()) {
								sLog.error(
									"Failed to set attribute '"
										+ (String) customAttributes[i][0]
										+ "' ['"
										+ customAttributes[i][1]
										+ "']",
									e);
							}
						}
					}
				}
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			// The handler is installed only when the built parser really validates, so a
			// non-validating builder keeps the parser's own error handling.
			if (errorHandler != null && db.isValidating())
			{
				db.setErrorHandler(errorHandler);
			}
			if (entityResolver != null)
			{
				db.setEntityResolver(entityResolver);
			}
			retVal = db;
		} catch (Exception e) {
			// Any other configuration failure, including a rejected schema attribute, is rethrown
			// unchecked.
			throw(new IBRTException(e));
		}
		return(retVal);
	}

	public static void serialize(Node srcNode, String fileName) {
		serialize(srcNode, IBXsltUtils.getResult(fileName));
	}

	public static void serialize(Node srcNode, Result result) {
		serialize(srcNode, result, null);
	}

	public static void serialize(
		Node srcNode,
		Result result,
		String XMLversion,
		String encoding,
		boolean lOmitXMLDeclaration,
		boolean lIndentResult
		)
	{
		Properties outputProperties;

		outputProperties = new Properties();
		if (!IBUtils.isEmpty(XMLversion))
		{
			outputProperties.setProperty("version", XMLversion);
		}
		if (!IBUtils.isEmpty(encoding))
		{
			outputProperties.setProperty("encoding", encoding);
		}
		// Both flags are always written, so the Properties passed on always carry explicit indent
		// and declaration settings.
		outputProperties.setProperty("omit-xml-declaration", lOmitXMLDeclaration ? "yes" : "no");
		outputProperties.setProperty("indent", lIndentResult ? "yes" : "no");
		serialize(srcNode, result, outputProperties);
	}

	/**
	 * A null node or result silently writes nothing; a caller-supplied Properties object is
	 * changed in place by the settings added below.
	 */
	public static void serialize(Node srcNode, Result result, Properties outputProperties) {
		if (srcNode == null || result == null)
		{
			return;
		}
		// With no properties the output defaults to indented XML.
		if (IBUtils.isEmpty(outputProperties))
		{
			outputProperties = new Properties();
			outputProperties.setProperty("indent", "yes");
		}
		outputProperties.setProperty("method", "xml"); // XML serialization --
		// should never be changed
		if
		(
			null == outputProperties.getProperty("{http://xml.apache.org/xalan}indent-amount")
		)
		{
			// An indent amount the caller gave is kept; otherwise nested elements are indented by
			// two spaces each level when indentation is on.
			outputProperties.setProperty("{http://xml.apache.org/xalan}indent-amount", "2");
		}
		// Only a whole Document carries a doctype, so for other nodes no DOCTYPE is written; a
		// Document's public and system IDs are copied so the output keeps its DOCTYPE line.
		if (srcNode instanceof Document)
		{
			DocumentType documentType;
			documentType = ((Document)srcNode).getDoctype();
			if (documentType != null)
			{
				String publicId = documentType.getPublicId();
				if (!IBUtils.isEmpty(publicId))
				{
					outputProperties.setProperty(OutputKeys.DOCTYPE_PUBLIC, publicId);
				}
				String systemId = documentType.getSystemId();
				if (!IBUtils.isEmpty(systemId))
				{
					outputProperties.setProperty(OutputKeys.DOCTYPE_SYSTEM, systemId);
				}
			}
		}
		try {
			Transformer transformer;

			// A transformer with no stylesheet copies the DOM unchanged, so only the output
			// properties shape the result.
			transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperties(outputProperties);
			transformer.transform(new DOMSource(srcNode), result);
		} catch (TransformerException te) {
			// Transform failures are logged and also rethrown unchecked.
			if (sLog.isErrorEnabled()) {
				sLog.error(null, te);
			}
			throw (new IBRTException(te));
		}
	}

	public static String serializeAsString(Node srcNode) {
		return serializeAsString(srcNode, null);
	}

	public static String serializeAsString(Node srcNode, String encoding) {
		// A null node gives null, not an empty string.
		if (srcNode == null)
		{
			return(null);
		}
		String retVal;
		Properties outputProperties;
		StreamResult target;
		StringWriter stringWriter;

		retVal = null;
		outputProperties = null;
		// With an encoding set the properties are no longer empty, so serialize would skip its
		// indent default; indent is therefore set here as well.
		if (!IBUtils.isEmpty(encoding)) {
			outputProperties = new Properties();
			outputProperties.setProperty("indent", "yes");
			// The text is held by a StringWriter, so this encoding only appears in the XML
			// declaration and does not change how the characters are stored.
			outputProperties.setProperty("encoding", encoding);
		}
		stringWriter = new StringWriter();
		target = new StreamResult(stringWriter);
		serialize(srcNode, target, outputProperties);
		retVal = stringWriter.toString();
		return (retVal);
	}

	/**
	 * Joins the text and CDATA held directly by the node and trims the result; text inside child
	 * elements is left out. For <a> x <b>y</b>z </a> the pieces " x " and "z " join to " x z ",
	 * which trims to "x z".
	 */
	public static String getNodeValue(Node node) {
		String retVal;
		StringBuffer result;

		result = new StringBuffer();
		if (IBUtils.isEmpty(node) == false)
		{
			if (node.hasChildNodes())
			{
				NodeList children;
				Node child;

				children = node.getChildNodes();
				child = null;
				for (int i = 0, len = children.getLength(); i < len; ++i)
				{
					child = children.item(i);
					if (child != null)
					{
						switch(child.getNodeType())
						{
							case Node.CDATA_SECTION_NODE:
							case Node.TEXT_NODE:
								result.append(child.getNodeValue());
								break;
							default:
								// do nothing
						}
					}
				}
				children = null;
				child = null;
			}
			else if (Node.COMMENT_NODE == node.getNodeType())
			{
				result.append(node.getNodeValue());
			}
		}
		retVal = result.toString().trim();
		return (retVal);
	}

	/**
	 * Only direct children are searched; for tagName "item" the XPath is "./item[1]", the first
	 * child named item. tagName goes into the expression as is, so it must be a valid XPath step.
	 */
	public static Element getElementByTagName(Element root, String tagName) {
		Element retVal;

		retVal = null;
		if (!IBUtils.isEmpty(root) && !IBUtils.isEmpty(tagName)) {
			retVal =
				(Element) IBXPathUtils.selectSingleNode(root, "./" + tagName + "[1]");
		}
		return (retVal);
	}

	public static Element getElementByAttrVal(Element root, String tagName, String attrName, String attrVal) {
		return getElementByAttrVal(root, tagName, attrName, attrVal, null);
	}

	/**
	 * Unlike getElementByTagName, getElementsByTagName searches descendants at any depth in
	 * document order, not just direct children; matching ignores case unless lCaseSensitivity is
	 * TRUE.
	 */
	public static Element getElementByAttrVal(Element root, String tagName, String attrName, String attrVal, Boolean lCaseSensitivity) {
		Element retVal;
		NodeList candidates;

		lCaseSensitivity = IBUtils.isEmpty(lCaseSensitivity) ? Boolean.FALSE : lCaseSensitivity;

		retVal = null;
		if (IBUtils.isEmpty(root) || IBUtils.isEmpty(tagName) || IBUtils.isEmpty(attrName))
			return(retVal);

		candidates = root.getElementsByTagName(tagName);
		for (int i = 0; !IBUtils.isEmpty(candidates) && i < candidates.getLength(); i++)
		{
			// retVal is reused as the loop cursor, so it must be cleared before returning when
			// nothing matched.
			if (IBUtils.isEmpty(retVal = (Element) candidates.item(i)))
				continue;

			// With case sensitivity off, attrVal "A1" matches id="a1"; with it on, only exact "A1"
			// does.
			if ((lCaseSensitivity.booleanValue() && IBUtils.ntz(attrVal).equals(retVal.getAttribute(attrName))))
				return(retVal);
			if (!(lCaseSensitivity.booleanValue()) && IBUtils.ntz(attrVal).equalsIgnoreCase(retVal.getAttribute(attrName)))
				return(retVal);
		}

		return(retVal = null);
	}

	/**
	 * Searches direct children only and compares the node name exactly, prefix and case included,
	 * returning the first match or null.
	 */
	public static Node getChildNodeByTagName(Node root, String tagName) {
		Node retVal;
		NodeList candidates;

		retVal = null;
		if (IBUtils.isEmpty(root) || IBUtils.isEmpty(tagName)) {
			return retVal;
		}
		candidates = root.getChildNodes();
		for (int i = 0; !IBUtils.isEmpty(candidates) && i < candidates.getLength(); i++) {
			if (IBUtils.isEmpty(retVal = candidates.item(i))) {
				continue;
			}
			if (tagName.equals(retVal.getNodeName())) {
				break;
			}
			// The candidate is cleared so a failed last comparison does not leak out as the
			// result.
			retVal = null;
		}
		return (retVal);
	}

	public static Node getChildNodeByAttrVal(Node root, String attrName, String attrVal) {
		return(getChildNodeByAttrVal(root, attrName, attrVal, null));
	}
	/**
	 * Searches direct children only and skips text, comments and other non-Element nodes; matching
	 * ignores case unless lCaseSensitivity is TRUE, and the first match wins.
	 */
	public static Node getChildNodeByAttrVal(Node root, String attrName, String attrVal, Boolean lCaseSensitivity) {
		Node retVal;
		NodeList candidates;

		lCaseSensitivity = IBUtils.isEmpty(lCaseSensitivity) ? Boolean.FALSE : lCaseSensitivity;

		retVal = null;
		if (IBUtils.isEmpty(root) || IBUtils.isEmpty(attrName)) {
			return retVal;
		}
		candidates = root.getChildNodes();
		for (int i = 0; !IBUtils.isEmpty(candidates) && i < candidates.getLength(); i++) {
			if (!(candidates.item(i) instanceof Element) || IBUtils.isEmpty(retVal = (Element) candidates.item(i)))
			{
				continue;
			}
			if (lCaseSensitivity.booleanValue()) {
				if (IBUtils.ntz(attrVal).equals(((Element) retVal).getAttribute(attrName))) {
					return (retVal);
				}
			} else {
				if (IBUtils.ntz(attrVal).equalsIgnoreCase(((Element) retVal).getAttribute(attrName))) {
					return (retVal);
				}
			}
		}
		return (retVal = null);
	}

	/**
	 * Maps a DOM node type code to its constant's name; a type outside the twelve listed gives
	 * "UNKNOWN" and an empty node gives "NULL".
	 */
	public static String getNodeTypeAsText(Node node) {
		String retVal;

		if (IBUtils.isEmpty(node) == false)
		{
			switch (node.getNodeType()) {
				case Node.ATTRIBUTE_NODE :
					retVal = "ATTRIBUTE_NODE";
					break;
				case Node.CDATA_SECTION_NODE :
					retVal = "CDATA_SECTION_NODE";
					break;
				case Node.COMMENT_NODE :
					retVal = "COMMENT_NODE";
					break;
				case Node.DOCUMENT_FRAGMENT_NODE :
					retVal = "DOCUMENT_FRAGMENT_NODE";
					break;
				case Node.DOCUMENT_NODE :
					retVal = "DOCUMENT_NODE";
					break;
				case Node.DOCUMENT_TYPE_NODE :
					retVal = "DOCUMENT_TYPE_NODE";
					break;
				case Node.ELEMENT_NODE :
					retVal = "ELEMENT_NODE";
					break;
				case Node.ENTITY_NODE :
					retVal = "ENTITY_NODE";
					break;
				case Node.ENTITY_REFERENCE_NODE :
					retVal = "ENTITY_REFERENCE_NODE";
					break;
				case Node.NOTATION_NODE :
					retVal = "NOTATION_NODE";
					break;
				case Node.PROCESSING_INSTRUCTION_NODE :
					retVal = "PROCESSING_INSTRUCTION_NODE";
					break;
				case Node.TEXT_NODE :
					retVal = "TEXT_NODE";
					break;
				default :
					retVal = "UNKNOWN";
					break;
			}
		}
		else
		{
			retVal = "NULL";
		}
		return(retVal);
	}

	/**
	 * Collects the direct Element children of parent in document order into a new raw list;
	 * grandchildren are not included, and an element with none gives an empty list.
	 */
	public static List getChildElementNodes(Node parent){
		List list = new ArrayList();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
		{
			Node child = children.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE) {
				list.add(child);
			}
		}
		return(list);
	}

	public static Document wrapElementWithDocument(Element element)
	{
		return(wrapElementWithDocument(element, false));
	}

	public static Document wrapElementWithDocument(Element element, boolean alias)
	{
		return(wrapElementWithDocument(null, element, alias));
	}

	public static Document wrapElementWithDocument(Document forElement, Element element, boolean alias)
	{
		Document retVal;

		// A new empty document is made only when forElement is null.
		retVal = (forElement == null) ? (createEmptyDocument()) : (forElement);
		// importNode with deep true copies the element and its whole subtree into the target
		// document, leaving the original in its own tree; the copy becomes a child of the
		// document, so forElement must not already have a root element.
		retVal.appendChild(retVal.importNode(element, true));
		return(retVal);
	}

}
