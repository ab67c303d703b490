package com.torrazo.ibolt.commons.xml;

import com.torrazo.ibolt.commons.util.IBUtils;

import org.xml.sax.SAXException;

/**
 * Provides utility methods for generation of schema.
 * 
 * @see com.torrazo.ibolt.commons.xml.IBContentHandlerWrapper
 */

public class IBSchemaUtils {
    /**
     * Static helpers only. No instances are created.
     */
    private IBSchemaUtils() {
    };

    /**
     * Constructs root element (xsd:schema) for XML schema string.
     *
     * @param handler
     *            <code>IBContentHandlerWrapper</code> that will serialize schema.
     * @param attributeFormQualified
     *            indicates whether the attributes declared locally are namespace-qualified.
     * @param elementFormQualified
     *            indicates whether the elements declared locally are namespace-qualified.
     * @param targetNamespace
     *            is the namespace in which the schema is defined
     * @param namespaces
     *            namespace declarations as pairs, namespaces[i] - contains prefix - as is, ex.:
     *            "xsd", namespaces[i + 1] - contains URI
     * @throws SAXException
     *             if serialization of schema fails.
     * @see com.torrazo.ibolt.commons.xml.IBContentHandlerWrapper
     */
    public static void schemaRoot(IBContentHandlerWrapper handler,
            boolean attributeFormQualified, boolean elementFormQualified,
            String targetNamespace, String[] namespaces)
            throws org.xml.sax.SAXException {
        // Leaves out blockDefault, finalDefault, version and id.
        schemaRoot(handler, attributeFormQualified, elementFormQualified,
                targetNamespace, namespaces, null, null, null, null);
        // schemaRoot
    };

    /**
     * Constructs root element (xsd:schema) for XML schema string.
     *
     * @param handler
     *            <code>IBContentHandlerWrapper</code> that will serialize schema.
     * @param attributeFormQualified
     *            indicates whether the attributes declared locally are namespace-qualified.
     * @param elementFormQualified
     *            indicates whether the elements declared locally are namespace-qualified.
     * @param targetNamespace
     *            is the namespace in which the schema is defined
     * @param namespaces
     *            namespace declarations as pairs, namespaces[i] - contains prefix - as is, ex.:
     *            "xsd", namespaces[i + 1] - contains URI
     * @param blockDefault
     *            default value of the block attribute.
     * @param finalDefault
     *            specifies a default value for the final attribute.
     * @param version
     *            provides a mechanism for indicating version information
     * @param id
     *            uniquely identifies the element
     * @throws SAXException
     *             if serialization of schema fails.
     * @see com.torrazo.ibolt.commons.xml.IBContentHandlerWrapper
     */
    public static void schemaRoot(IBContentHandlerWrapper handler,
            boolean attributeFormQualified, boolean elementFormQualified,
            String targetNamespace, String[] namespaces, String blockDefault,
            String finalDefault, String version, String id)
            throws SAXException {
        // Attributes collect on the handler and are used by the next startElement. Every add must
        // therefore come before startElement, and clearAttributes must follow so they do not carry
        // over to the next element. The xsd prefix is always declared, because element names and
        // the type argument use "xsd:". A namespaces pair with prefix "xsd" adds a second
        // xmlns:xsd attribute; nothing here removes duplicates.
        handler.addAttribute(null, S_XMLNSXSD, S_XMLNSXSD, TXSD_STRING,
                NS_XSD_URL);
        // Both form defaults are always written, as "qualified" or "unqualified".
        handler
                .addAttribute(null, A_AFORMDEF, A_AFORMDEF, TXSD_STRING,
                        attributeFormQualified ? "qualified" : "unqualified");
        handler
                .addAttribute(null, A_EFORMDEF, A_EFORMDEF, TXSD_STRING,
                        elementFormQualified ? "qualified" : "unqualified");
        // An empty targetNamespace omits the attribute, which gives a schema without a target
        // namespace.
        if (!IBUtils.isEmpty(targetNamespace)) {
            handler.addAttribute(null, A_TNS, A_TNS, TXSD_STRING,
                    targetNamespace);
        }
        // Read as prefix/URI pairs. The loop condition i + 1 < l drops a trailing prefix that has
        // no URI. For example, {"a", "u1", "b"} yields only xmlns:a="u1". An empty prefix declares
        // the default namespace through plain "xmlns".
        if (!IBUtils.isEmpty(namespaces)) {
            String nsP, nsA;
            // namespaces holds prefix / URI pairs one after another
            for (int i = 0, l = namespaces.length; i + 1 < l; i += 2) {
                nsP = namespaces[i];
                if (!IBUtils.isEmpty(nsP)) {
                    // add prefix
                    nsA = S_XMLNS + nsP;
                } else {
                    // no prefix - default namespace
                    nsA = "xmlns";
                }
                // The URI is written as given, even when it is empty.
                handler.addAttribute(null, nsA, nsA, TXSD_STRING,
                        namespaces[i + 1]);
            }
        }
        if (!IBUtils.isEmpty(blockDefault)) {
            handler.addAttribute(null, A_BLOCKDEF, A_BLOCKDEF,
                    TXSD_STRING, blockDefault);
        }
        if (!IBUtils.isEmpty(finalDefault)) {
            handler.addAttribute(null, A_FINALDEF, A_FINALDEF,
                    TXSD_STRING, finalDefault);
        }
        if (!IBUtils.isEmpty(version)) {
            handler.addAttribute(null, A_VERSION, A_VERSION, TXSD_STRING,
                    version);
        }
        if (!IBUtils.isEmpty(id)) {
            handler.addAttribute(null, A_ID, A_ID, TXSD_STRING, id);
        }
        // The schema element stays open. The caller closes it with handler.endElement() after
        // writing all children.
        handler.startElement(NS_XSD_URL, L_SCHEMA, "xsd:schema");
        handler.clearAttributes();
        // schemaRoot
    };

    /**
     * Constructs annotation element (xsd:annotation) for XML schema string.
     *
     * @param handler
     *            <code>IBContentHandlerWrapper</code> that will serialize schema.
     * @param docString
     *            documentation of the schema
     * @throws SAXException
     *             if serialization of schema fails.
     * @see com.torrazo.ibolt.commons.xml.IBContentHandlerWrapper
     */
    public static void annotation(IBContentHandlerWrapper handler, String docString)
            throws SAXException {
        // These overloads take only qualified names, unlike the methods here that pass NS_XSD_URL
        // explicitly. The documentation text becomes the content of a single child element.
        handler.startElement("xsd:annotation");
        handler.element("xsd:documentation", docString);
        handler.endElement();
    };

    /**
     * Constructs attribute element
     * 
     * @param handler
     *            <code>IBContentHandlerWrapper</code> that will serialize schema.
     * @param attrName
     *            The name for attribute
     * @param typeName
     *            W3C XSD schema data type for attribute, <code>xsd:string</code> if empty
     * @param usage
     *            W3C XSD usage specification for attribute. Possible values:
     * <pre>
     * prohibited
     * optional
     * required
     * </pre>
     * @throws SAXException
     *             if serialization of schema fails.
     * @see com.torrazo.ibolt.commons.xml.IBContentHandlerWrapper
     */
    public static void attribute(IBContentHandlerWrapper handler, String attrName,
            String typeName, String usage) throws SAXException {
        // No ref, form or default, and not fixed.
        attribute(handler, attrName, typeName, usage, null, null, null, false);
        // attribute
    };

    /**
     * Constructs attribute element
     * 
     * @param handler
     *            <code>IBContentHandlerWrapper</code> that will serialize schema.
     * @param attrName
     *            The name for attribute
     * @param typeName
     *            W3C XSD schema data type for attribute, <code>xsd:string</code> if empty
     * @param usage
     *            W3C XSD usage specification for attribute. Possible values:
     * <pre>
     * prohibited
     * optional
     * required
     * </pre>
     * @param ref
     *            qualifed name of an attribute that has already been declared.
     * @param form
     *            W3C XSD form of the attribute.
     * @param defaultValue
     *            specifies a default value for the attribute
     * @param fixed
     *            if <code>true</code> the attribute is marked as fixed
     * @throws SAXException
     *             if serialization of schema fails.
     * @see com.torrazo.ibolt.commons.xml.IBContentHandlerWrapper
     */
    public static void attribute(IBContentHandlerWrapper handler, String attrName,
            String typeName, String usage, String ref, String form, String defaultValue,
            boolean fixed) throws SAXException {
        // With ref set, name and type are left out, because ref points to an attribute declared
        // elsewhere. use, form and the default/fixed values are still written when given.
        if (IBUtils.isEmpty(ref)) {
            handler.addAttribute(null, A_NAME, A_NAME, TXSD_STRING, attrName);
            handler.addAttribute(null, A_TYPE, A_TYPE, TXSD_STRING, IBUtils.ntz(
                    typeName, TXSD_STRING));
        }
        if (!IBUtils.isEmpty(usage)) {
            handler.addAttribute(null, A_USE, A_USE, TXSD_STRING, usage);
        }
        if (!IBUtils.isEmpty(ref)) {
            handler.addAttribute(null, A_REF, A_REF, TXSD_STRING, ref);
        }
        if (!IBUtils.isEmpty(form)) {
            handler.addAttribute(null, A_FORM, A_FORM, TXSD_STRING, form);
        }
        // default and fixed are exclusive. When fixed is true, defaultValue goes into fixed
        // instead. For example, defaultValue "1" with fixed true gives fixed="1" and no default.
        if (!IBUtils.isEmpty(defaultValue) && !fixed) {
            handler.addAttribute(null, A_DEFAULT, A_DEFAULT, TXSD_STRING, defaultValue);
        }
        // With no defaultValue, fixed falls back to the empty string.
        if (fixed) { //fixed is written only if true, holding the given value
            handler.addAttribute(null, A_FIXED, A_FIXED, TXSD_STRING, IBUtils
                    .ntz(defaultValue, ""));
        }
        // Written as an empty element: it is started and ended at once. The attributes are cleared
        // only after the end, and before the next element is built.
        handler.startElement(NS_XSD_URL, L_ATTRIBUTE, "xsd:attribute");
        handler.endElement();
        handler.clearAttributes();
        // attribute
    };

    /**
     * Constructs element without childern
     * 
     * @param handler
     *            <code>IBContentHandlerWrapper</code> that will serialize schema.
     * @param elementName
     *            The name for element
     * @param typeName
     *            W3C XSD schema data type for element, <code>xsd:string</code> if empty
     * @param dafaultValue
     *            Default string value for the element
     * @param minOccurs
     *            W3C XSD minOccurs
     * @param maxOccurs
     *            W3C XSD maxOccurs
     * @throws SAXException
     *             if serialization of schema fails.
     * @see com.torrazo.ibolt.commons.xml.IBContentHandlerWrapper
     */
    public static void simpleElement(IBContentHandlerWrapper handler, String elementName,
            String typeName, String dafaultValue, String minOccurs, String maxOccurs)
            throws SAXException {
        // name is always written. type falls back to xsd:string. The occurs values are passed
        // through unchecked, so "unbounded" works as well as a number.
        handler.addAttribute(null, A_NAME, A_NAME, TXSD_STRING, elementName);
        handler.addAttribute(null, A_TYPE, A_TYPE, TXSD_STRING, IBUtils.ntz(
                typeName, TXSD_STRING));
        if (!IBUtils.isEmpty(dafaultValue)) {
            handler.addAttribute(null, A_DEFAULT, A_DEFAULT, TXSD_STRING,
                    dafaultValue);
        }
        if (!IBUtils.isEmpty(minOccurs)) {
            handler.addAttribute(null, A_MINOCCURS, A_MINOCCURS, TXSD_STRING,
                    minOccurs);
        }
        if (!IBUtils.isEmpty(maxOccurs)) {
            handler.addAttribute(null, A_MAXOCCURS, A_MAXOCCURS, TXSD_STRING,
                    maxOccurs);
        }
        handler.startElement(NS_XSD_URL, L_ELEMENT, "xsd:element");
        handler.endElement();
        handler.clearAttributes();
        // simpleElement ...
    };

    /**
     * Outputs xsd:element tag with additional xsd:complexType -.
     *
     * @param handler
     *            <code>IBContentHandlerWrapper</code> that will serialize schema.
     * @param elementName
     *            element name
     * @param minOccurs
     *            W3C XSD minOccurs
     * @param maxOccurs
     *            W3C XSD maxOccurs
     * @throws SAXException
     *             if serialization of schema fails.
     * @see com.torrazo.ibolt.commons.xml.IBContentHandlerWrapper
     * @see com.torrazo.ibolt.commons.xml.IBSchemaUtils#endComplexElement
     * @see com.torrazo.ibolt.commons.xml.IBSchemaUtils#startSimpleContentElement
     */
    public static void startComplexElement(IBContentHandlerWrapper handler,
            String elementName, String minOccurs, String maxOccurs)
            throws SAXException {
        // These attributes belong only to the xsd:element. The complexType is started after
        // clearAttributes, so it carries none.
        handler.addAttribute(null, A_NAME, A_NAME, TXSD_STRING, elementName);
        if (!IBUtils.isEmpty(minOccurs)) {
            handler.addAttribute(null, A_MINOCCURS, A_MINOCCURS, TXSD_STRING,
                    minOccurs);
        }
        if (!IBUtils.isEmpty(maxOccurs)) {
            handler.addAttribute(null, A_MAXOCCURS, A_MAXOCCURS, TXSD_STRING,
                    maxOccurs);
        }
        handler.startElement(NS_XSD_URL, L_ELEMENT, "xsd:element");
        handler.clearAttributes();
        // Leaves two elements open, xsd:element and xsd:complexType. Exactly one endComplexElement
        // must follow once the content is written.
        handler.startElement(NS_XSD_URL, "complexType", "xsd:complexType");
    };

    /**
     * Ends xsd:complexType:xsd:element tag pair.
     *
     * @param handler
     *            <code>IBContentHandlerWrapper</code> that will serialize schema.
     * @throws SAXException
     *             if serialization of schema fails.
     * @see com.torrazo.ibolt.commons.xml.IBContentHandlerWrapper
     * @see com.torrazo.ibolt.commons.xml.IBSchemaUtils#startComplexElement
     * @see com.torrazo.ibolt.commons.xml.IBSchemaUtils#endSimpleContentElement
     */
    public static void endComplexElement(IBContentHandlerWrapper handler)
            throws SAXException {
        // Two ends match the two starts in startComplexElement. Any nested element still open at
        // this point would make these close the wrong pair.
        handler.endElement();
        handler.endElement();
    };

    /**
     * Starts xsd:simpleContent tag.
     *
     * @param handler
     *            <code>IBContentHandlerWrapper</code> that will serialize schema.
     * @throws SAXException
     *             if serialization of schema fails.
     * @see com.torrazo.ibolt.commons.xml.IBContentHandlerWrapper
     * @see com.torrazo.ibolt.commons.xml.IBSchemaUtils#endSimpleContentElement
     * @see com.torrazo.ibolt.commons.xml.IBSchemaUtils#startComplexElement
     */
    public static void startSimpleContentElement(IBContentHandlerWrapper handler)
            throws SAXException {
        // Meant to sit directly inside the complexType opened by startComplexElement. It stays
        // open until endSimpleContentElement.
        handler.startElement(NS_XSD_URL, "simpleContent", "xsd:simpleContent");
    };

    /**
     * Ends xsd:simpleContent tag.
     *
     * @param handler
     *            <code>IBContentHandlerWrapper</code> that will serialize schema.
     * @throws SAXException
     *             if serialization of schema fails.
     * @see com.torrazo.ibolt.commons.xml.IBContentHandlerWrapper
     * @see com.torrazo.ibolt.commons.xml.IBSchemaUtils#startSimpleContentElement
     */
    public static void endSimpleContentElement(IBContentHandlerWrapper handler)
            throws SAXException {
        handler.endElement();
    };

    /**
     * Generates xsd:extension tag containing ref to base attribut, to be added to
     * xsd:simpleContent.
     *
     * @param handler
     *            <code>IBContentHandlerWrapper</code> that will serialize schema.
     * @param baseType
     *            Qualified name of the base type to extend
     * @throws SAXException
     *             if serialization of schema fails.
     * @see com.torrazo.ibolt.commons.xml.IBContentHandlerWrapper
     * @see com.torrazo.ibolt.commons.xml.IBSchemaUtils#startSimpleContentElement
     * @see com.torrazo.ibolt.commons.xml.IBSchemaUtils#endSimpleContentElement
     */
    public static void startExtensionElement(IBContentHandlerWrapper handler,
            String baseType) throws SAXException {
        // baseType is written as given. The extension stays open until endExtensionElement.
        handler.addAttribute(null, A_BASE, A_BASE, TXSD_STRING, baseType);
        handler.startElement(NS_XSD_URL, "extension", "xsd:extension");
        handler.clearAttributes();
    };

    /**
     * Ends xsd:extension tag.
     *
     * @param handler
     *            <code>IBContentHandlerWrapper</code> that will serialize schema.
     * @throws SAXException
     *             if serialization of schema fails.
     * @see com.torrazo.ibolt.commons.xml.IBContentHandlerWrapper
     * @see com.torrazo.ibolt.commons.xml.IBSchemaUtils#startExtensionElement
     */
    public static void endExtensionElement(IBContentHandlerWrapper handler)
            throws SAXException {
        handler.endElement();
    };

    /**
     * Starts xsd:sequence tag.
     *
     * @param handler
     *            <code>IBContentHandlerWrapper</code> that will serialize schema.
     * @param minOccurs
     *            W3C XSD minOccurs
     * @param maxOccurs
     *            W3C XSD maxOccurs
     * @throws SAXException
     *             if serialization of schema fails.
     * @see com.torrazo.ibolt.commons.xml.IBContentHandlerWrapper
     * @see com.torrazo.ibolt.commons.xml.IBSchemaUtils#endSequense
     */
    public static void startSequense(IBContentHandlerWrapper handler, String minOccurs,
            String maxOccurs) throws SAXException {
        // Empty occurs values are omitted. The sequence stays open until endSequense.
        if (!IBUtils.isEmpty(minOccurs)) {
            handler.addAttribute(null, A_MINOCCURS, A_MINOCCURS, TXSD_STRING,
                    minOccurs);
        }
        if (!IBUtils.isEmpty(maxOccurs)) {
            handler.addAttribute(null, A_MAXOCCURS, A_MAXOCCURS, TXSD_STRING,
                    maxOccurs);
        }
        handler.startElement(NS_XSD_URL, "sequence", "xsd:sequence");
        handler.clearAttributes();
    };

    /**
     * Ends xsd:sequence tag.
     *
     * @param handler
     *            <code>IBContentHandlerWrapper</code> that will serialize schema.
     * @throws SAXException
     *             if serialization of schema fails.
     * @see com.torrazo.ibolt.commons.xml.IBContentHandlerWrapper
     * @see com.torrazo.ibolt.commons.xml.IBSchemaUtils#startSequense
     */
    public static void endSequense(IBContentHandlerWrapper handler)
            throws SAXException {
        // Closes only the innermost open element, so calls must stay balanced with startSequense.
        handler.endElement();
    };

    // ==============================================================
    // Attributes
    private static final String A_AFORMDEF = "attributeFormDefault";
    private static final String A_EFORMDEF = "elementFormDefault";
    private static final String A_TNS = "targetNamespace";
    private static final String A_BLOCKDEF = "blockDefault";
    private static final String A_FINALDEF = "finalDefault";
    private static final String A_VERSION = "version";
    private static final String A_ID = "id";
    private static final String A_NAME = "name";
    private static final String A_TYPE = "type";
    private static final String A_USE = "use";
    private static final String A_REF = "ref";
    private static final String A_FORM = "form";
    private static final String A_FIXED = "fixed";
    private static final String A_DEFAULT = "default";
    private static final String A_MINOCCURS = "minOccurs";
    private static final String A_MAXOCCURS = "maxOccurs";
    private static final String A_BASE = "base";

    // Elements
    private static final String L_SCHEMA = "schema";
    private static final String L_ELEMENT = "element";
    private static final String L_ATTRIBUTE = "attribute";

    /**
     * Joined with a declared prefix, so "tns" becomes "xmlns:tns".
     */
    private static final String S_XMLNS = "xmlns:";
    private static final String S_XMLNSXSD = "xmlns:xsd";

    // NS XSD
    private static final String NS_XSD_URL = "http://www.w3.org/2001/XMLSchema";

    // XSD DATA TYPES
    private static final String TXSD_STRING = "xsd:string";
    private static final String TXSD_BOOL = "xsd:boolean";

} // IBSchemaUtils
