package com.torrazo.ibolt.commons.xml;

import com.torrazo.ibolt.commons.exception.IBRTException;
import com.torrazo.ibolt.commons.lang.IBMutableVariant;
import com.torrazo.ibolt.commons.logging.IBLog;
import com.torrazo.ibolt.commons.logging.IBLogger;
import com.torrazo.ibolt.commons.util.IBStringUtils;
import com.torrazo.ibolt.commons.util.IBUtils;
import com.torrazo.ibolt.commons.xml.proprietary.IBDomBuilderFactory;
import com.torrazo.ibolt.commons.xml.proprietary.IBXmlSerializer;
import com.torrazo.ibolt.commons.xml.proprietary.IBXmlSerializerFactory;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.Properties;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Provides methods to parse SAX XML to specified SAX parser Handler.
 * Methods to get handler for DOM XML and SAX handler to serialize SAX XML and save it to
 * file/output stream.
 * 
 * @see org.xml.sax.ContentHandler
 * @see org.w3c.dom.Document
 * @see org.w3c.dom.Node
 * @see com.torrazo.ibolt.commons.xml.IBXmlUtils
 */
public class IBSaxUtils {
    /**
     * Logger for parse failures in this class; the serializer methods log on IBXsltUtils.sLog
     * instead.
     */
    private static IBLog sLog = IBLogger.getLog(IBSaxUtils.class);

    /**
     * Parses an XML document without validation and calls the appropriate <code>handler</code>
     * methods for all markup constructs. The parser is not namespace aware.
     * 
     * @param handler
     *            handler event handler for the parser, must be a
     *            <code>org.xml.sax.helpers.DefaultHandler</code>.
     * @param source
     *            input XML <code>org.xml.sax.InputSource</code> to parse.
     * @throws IBRTException
     *             with ID=-2 if <code>handler</code> or <code>source</code> is empty.
     * @throws IBRTException
     *             for other types of errors.
     * @see #parseXmlSource(DefaultHandler, InputSource, String, Object, boolean, Object[][],
     *      Object[][])
     */
    public static void parseXmlSource(DefaultHandler handler, InputSource source) {
        // Passing null for isNSAware picks the private Boolean overload, because the primitive
        // boolean overload cannot take null. That null is later turned into false.
        parseXmlSource(handler, source, null, null, null, (Object[][]) null, (Object[][]) null);
    }

    /**
     * Parses an XML document and calls the appropriate <code>handler</code> methods for all
     * markup constructs. The <code>source</code> might be validated against schema or some other
     * validation source. Namespace awareness is off unless the validation type requires it.
     * 
     * @param handler
     *            handler event handler for the parser, must be a
     *            <code>org.xml.sax.helpers.DefaultHandler</code>.
     * @param source
     *            input XML <code>org.xml.sax.InputSource</code> to parse.
     * @param validationType
     *            type of validation to be performed on <code>source</code>, one of [
     *            <code>"dtd" | "schema" | "src" | "$NONE$"</code>]; <code>null</code> means
     *            <code>"$NONE$"</code>.
     * @param schema
     *            XSD W3C schema source or <code>null</code>.
     * @throws IBRTException
     *             with ID=-2 if <code>handler</code> or <code>source</code> is empty.
     * @throws IBRTException
     *             with ID=-1 in case of invalid <code>validationType</code> or
     *             <code>schema</code>.
     * @throws IBRTException
     *             for other types of errors.
     * @see #parseXmlSource(DefaultHandler, InputSource, String, Object, boolean, Object[][],
     *      Object[][])
     */
    public static void parseXmlSource(DefaultHandler handler, InputSource source,
            String validationType, Object schema) {
        // isNSAware is null here too, so namespace awareness ends up on only for "schema" and
        // "src" validation.
        parseXmlSource(handler, source, validationType, schema, null, (Object[][]) null, (Object[][]) null);
    }

    /**
     * Parses an XML document and calls the appropriate <code>handler</code> methods for all
     * markup constructs. The <code>source</code> might be validated against schema or some other
     * validation source.
     * <p>
     * <code>parseXmlSource</code> behavior is defined in following table in compliance with
     * following parameters:
     * <pre>
     * handler               not null : DefaultHandler (if empty {@link IBRTException} with ID=-2 is thrown)
     * source                not null : InputSource (if empty {@link IBRTException} with ID=-2 is thrown)
     * validationType           null  : String  Equivalent to <code>"$NONE$"</code>
     * schema                    null : Object
     * </pre>
     * 
     * Result behavior:
     * <pre>
     * validationType   | schema |   isNSAware   |    Validation                          |
     *     "$NONE$"     |   --   |   as given    | NONE   | no validation used            |
     *     "dtd"        |   --   |   as given    | DTD    | using declared DOCTYPE        |
     *     "schema"     | Null   |   t           | SRC    | schema locations of document  |
     *     "schema"     | Schema |   t           | SCHEMA | using Schema as source        |
     *     "src"        |   --   |   t           | SRC    | schema locations of document  |
     * .
     * LEGEND:
     * t                = namespace awareness is forced on
     * --               = Any possible value for the category
     * Null             = empty <code>schema</code>
     * Schema           = non empty <code>schema</code>
     * </pre>
     * <p>
     * NOTE: Additional features are set on the parser factory and additional properties on the
     * parser. A feature or property that cannot be set is logged and ignored.
     * 
     * @param handler
     *            handler event handler for the parser, must be a
     *            <code>org.xml.sax.helpers.DefaultHandler</code>.
     * @param source
     *            input XML <code>org.xml.sax.InputSource</code> to parse.
     * @param validationType
     *            type of validation to be performed on <code>source</code>. If a value is not one
     *            of [<code>"dtd" | "schema" | "src" | "$NONE$"</code>] {@link IBRTException} with
     *            ID=-1 is thrown, if not specified (null) <code>"$NONE$"</code> is assumed.
     * @param schema
     *            XSD W3C schema source or <code>null</code>. <code>schema</code> might be of
     *            following object instances `String`, `InputStream`, `InputSource`, `byte[]`,
     *            `File`. Other object types will result in {@link IBRTException} with ID=-1 being
     *            thrown. <code>schema</code> is used only if <code>validationType</code> is
     *            <code>"schema"</code>.
     * @param isNSAware
     *            namespace aware flag, forced on for <code>"schema"</code> and <code>"src"</code>
     *            validation
     * @param features
     *            2-dim array of pairs [feature, value] for features needed to be set (feature is
     *            String, value is converted to boolean)
     * @param properties
     *            2-dim array of pairs [property, value] for parser properties needed to be set
     * @throws IBRTException
     *             with ID=-2 if <code>handler</code> or <code>source</code> is empty.
     * @throws IBRTException
     *             with ID=-1 in case of invalid <code>validationType</code> or
     *             <code>schema</code>.
     * @throws IBRTException
     *             for other types of errors.
     * @see IBXmlUtils#getInputStream
     * @see IBXmlUtils#getFile
     */
    public static void parseXmlSource(DefaultHandler handler, InputSource source,
            String validationType, Object schema, boolean isNSAware, Object[][] features,
            Object[][] properties) {
        // Boxes the flag so every public entry point ends in the private overload, which also
        // handles a null flag.
        parseXmlSource(handler, source, validationType, schema,
                isNSAware ? Boolean.TRUE : Boolean.FALSE, features, properties);
    }

    /**
     * Steps run in a fixed order. Required arguments are checked, then the schema is normalized,
     * then validationType. The namespace flag is settled only after that, because it depends on
     * the final validationType.
     */
    private static void parseXmlSource(DefaultHandler handler, InputSource source,
            String validationType, Object schema, Boolean isNSAware, Object[][] features,
            Object[][] properties) {

        // 2. Validate required arguments... handler,source
        if (IBUtils.isEmpty(handler)) {
            // Both required arguments fail with ID -2 before any parser is created.
            throw new IBRTException(-2, "DefaultHandler handler");
        }
        if (IBUtils.isEmpty(source)) {
            throw new IBRTException(-2, "InputSource source");
        }

        // 3. Validate optional arguments for right types
        if (null != schema && !(schema instanceof String) && !(schema instanceof InputStream)
                && !(schema instanceof InputSource) && !(schema instanceof File)) {
            // A byte[] schema is wrapped as an InputStream, because the JAXP schemaSource property
            // takes String, InputStream, InputSource or File. This type check runs even when
            // validationType is "$NONE$" and the schema would never be used. A wrong type
            // therefore still throws ID -1.
            if (schema instanceof byte[]) {
                schema = new ByteArrayInputStream((byte[]) schema);
            } else {
                throw new IBRTException(-1,
                        "Object schema: String | InputStream | File | byte[]");
            }
        }

        // Matching ignores case, so "DTD" and "Schema" are accepted. An empty validationType
        // passes here and is replaced by the default just below.
        if (!(IBUtils.isEmpty(validationType) || "schema".equalsIgnoreCase(validationType)
                        || "dtd".equalsIgnoreCase(validationType)
                        || "src".equalsIgnoreCase(validationType) || DEF_NVP_NONE
                        .equalsIgnoreCase(validationType))) {
            throw new IBRTException(-1,
                    "String validationType");
        }
        // After this line all comparisons use equalsIgnoreCase. "SCHEMA" and "schema" take the
        // same branches.
        validationType = IBUtils.ntz(validationType, DEF_NVP_NONE);

        // 4. If no schema entered use standard (do not force INTERNAL)
        if (IBUtils.isEmpty(schema) && "schema".equalsIgnoreCase(validationType)) {
            // "schema" without a schema object falls back to "src", which validates against the
            // schema locations declared in the document. This must happen before the namespace and
            // property steps, which read the rewritten value.
            validationType = "src";
        }

        // 5. Validate optional-NULL handleable... isNSAware, other optional
        if (null == isNSAware) {
            // Only the convenience overloads pass null here.
            isNSAware = Boolean.FALSE;
        }
        if ("schema".equalsIgnoreCase(validationType)
                || "src".equalsIgnoreCase(validationType)) {
            // W3C schema validation needs namespace processing, so a caller's false is overridden
            // for "schema" and "src".
            isNSAware = Boolean.TRUE;
        }

        // 6. PARSE
        try {
            // 6.1 create factory and make sure that nonvalidation externals are not loaded
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            // Any type other than "$NONE$" turns validation on, including "dtd".
            factory.setValidating(!DEF_NVP_NONE.equalsIgnoreCase(validationType));
            // This feature is parser specific. Parsers that do not know it throw, and the throw is
            // ignored so parsing still works with them. With the feature off, a non-validating
            // parse does not fetch the external DTD.
            try {
                factory.setFeature(FEAT_NVALID_LDTD, false); // Avoid loading externals for nonvalidators
            } catch (final Exception e) {
                // just ignore
            }
            try {
                // Do not resolve external general entities unless enabled through features
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            } catch (final Exception e) {
                // just ignore
            }
            try {
                // Do not resolve external parameter entities unless enabled through features
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (final Exception e) {
                // just ignore
            }
            // Set after the entity defaults and before the caller features. A features row cannot
            // change namespace awareness.
            factory.setNamespaceAware(isNSAware.booleanValue());

            // 6.2 Set parser features
            if (null != features) {
                // Caller features are applied after the defaults above, so a row can switch the
                // entity features back on. Rows whose name is not a non-empty String are skipped
                // without logging. A row that fails to apply is logged and skipped. A null row, or
                // a row with fewer than two entries, ends in the outer catch.
                for (int i = 0; i < features.length; i++) {
                    if (features[i][0] instanceof String
                            && !IBUtils.isEmpty((String) features[i][0])) {
                        try {
                            factory.setFeature((String) features[i][0], IBUtils
                                    .toBoolean(features[i][1]));
                        } catch (final Exception e) {
                            if (sLog.isErrorEnabled()) {
                                sLog.error("Failed to set feature '" + (String) features[i][0]
                                        + "' ['" + features[i][1] + "']", e);
                            }
                        }
                    }
                }
            }

            // 6.3 create parser instance
            final SAXParser parser = factory.newSAXParser();
            // schemaLanguage must be set before schemaSource, because JAXP rejects a schema source
            // when no schema language is set. A failure here is not caught per property. It aborts
            // the whole parse.
            if ("schema".equalsIgnoreCase(validationType)
                    || "src".equalsIgnoreCase(validationType)) {
                parser.setProperty(PROP_JAXP_SCHEMALANG, NVP_NS_URL_SCHEMA);
            }

            // The schema object is known to be String, InputStream, InputSource or File at this
            // point, which matches what schemaSource accepts.
            if ("schema".equalsIgnoreCase(validationType) && null != schema) {
                parser.setProperty(PROP_JAXP_SCHEMASRC, schema);
            }

            // 6.3.1 Set parser additional properties, if provided
            if (null != properties) {
                // Caller properties come after the schema properties, so they can replace them.
                // Each failure is only logged.
                for (int i = 0; i < properties.length; i++) {
                    if (properties[i][0] instanceof String
                            && !IBUtils.isEmpty((String) properties[i][0])) {
                        try {
                            parser.setProperty((String) properties[i][0], properties[i][1]);
                        } catch (final Exception e) {
                            if (sLog.isErrorEnabled()) {
                                sLog
                                        .error("Failed to set property '"
                                                + (String) properties[i][0] + "' ['"
                                                + properties[i][1] + "']", e);
                            }
                        }
                    }
                }
            }

            // 6.4 DO PARSE
            parser.parse(source, handler);
        } catch (Exception ioe) {
            // Every failure, including validation errors reported by the parser or handler, leaves
            // as IBRTException wrapping the cause.
            throw new IBRTException(ioe);
        }
    }

    /**
     * Creates and return SAX handler for XML serialization. SAX handler will write SAX XML to
     * specified file.
     * 
     * @param fileName
     *            name of output file with xml
     * @param propsRef
     *            output properties to set to serializer, a 2-dim array of pairs [property, value],
     *            property is <code>String</code> value is <code>String</code>, or
     *            <code>null</code> to keep serializer defaults.
     *            <p>
     *            NOTE: if an encoding property is set, its value is used as encoding of the
     *            writer the serializer writes to.
     * @return newly created SAX content handler that will write parsed SAX XML to specified file
     * @see com.torrazo.ibolt.commons.xml.IBSaxUtils#closeSerializerHandler(ContentHandler)
     * @see org.xml.sax.ContentHandler
     * @see java.util.Properties
     * @throws IBRTException
     *             with ID=-2 if fileName is empty.
     * @throws IBRTException
     *             if error occured during getting serializer handler.
     */
    public static ContentHandler getSerializerHandler(String fileName, Object propsRef)
            throws IBRTException {
        // Checked before opening, so an empty name gives ID -2 rather than a file-open error.
        if (IBUtils.isEmpty(fileName)) {
            throw new IBRTException(-2, "String targetFile");
        }

        try {
            // FileOutputStream replaces an existing file's content. The stream is handed to the
            // returned serializer and is closed through closeSerializerHandler. An ID -12 error
            // from the stream overload is caught below and rethrown wrapped.
            return getSerializerHandler(new BufferedOutputStream(new FileOutputStream(
                    fileName)), propsRef);
        } catch (final Exception ioe) {
            if (IBXsltUtils.sLog.isErrorEnabled()) {
                IBXsltUtils.sLog.error(ioe);
            }
            throw new IBRTException(ioe);
        }
    }

    /**
     * Creates and return SAX handler for XML serialization. SAX handler will write SAX XML to
     * specified output stream.
     * 
     * @param oStream
     *            output stream the XML is written to
     * @param propsRef
     *            output properties to set to serializer, see
     *            {@link #getSerializerHandler(String, Object)}
     * @return newly created SAX content handler that will write parsed SAX XML to the stream
     * @throws IBRTException
     *             with ID=-2 if oStream is null.
     * @throws IBRTException
     *             with ID=-12 if the encoding is not supported.
     */
    public static ContentHandler getSerializerHandler(final OutputStream oStream,
            final Object propsRef) throws IBRTException {
        // Only null is rejected here. The message text is the same as in the file overload.
        if (null == oStream) {
            throw new IBRTException(-2, "String targetFile");
        }

        // create output properties from output properties that we will set to serializer
        final IBXmlSerializer serializer = IBXmlSerializerFactory.getXMLSerializer();

        // Stays null unless propsRef yields an "encoding" entry. That entry decides between the
        // writer path and the raw stream path below.
        String encoding = null;

        // 2. only for non null value set output properties
        if (null != propsRef) {
            // Properties is a Hashtable, so a row with a null name or value throws
            // NullPointerException on setProperty. Rows are read as [name, value].
            Properties oProperties = new Properties();
            final String[][] valProps = IBStringUtils.get2DimArrayFromVar(new IBMutableVariant(
                    propsRef));
            if (!IBUtils.isEmpty(valProps)) {
                for (int i = 0; i < valProps.length; i++) {
                    oProperties.setProperty(valProps[i][0], valProps[i][1]);
                }
                // default indent-amount
                if (null == oProperties.getProperty(KEY_INDENT_OXT)) {
                    oProperties.setProperty(KEY_INDENT_OXT, VALUE_INDENT_XT_DEF);
                }
                encoding = oProperties.getProperty(KEY_ENCODING);
            }
            // Called whenever propsRef is non-null, even if it yielded no rows. In that case an
            // empty Properties is passed.
            serializer.setOutputFormat(oProperties);
        }
        Writer oWriter = null;
        // With an explicit encoding, the characters are written through a Writer using that same
        // charset name. The declared encoding and the bytes written then agree. Without one, the
        // serializer writes to the stream directly.
        if (!IBUtils.isEmpty(encoding)) {
            serializer.setEncoding(encoding);
            try {
                // Closing this BufferedWriter also flushes it and closes oStream.
                oWriter = new BufferedWriter(new OutputStreamWriter(oStream,
                        encoding));
            } catch (final UnsupportedEncodingException uee) {
                if (IBXsltUtils.sLog.isErrorEnabled()) {
                    IBXsltUtils.sLog.error("getSerializerHandler()", uee);
                }
                // ID -12 marks a charset name this JVM does not support.
                throw new IBRTException(-12, uee);
            }
            serializer.setWriter(oWriter);
        } else {
            serializer.setOutputStream(oStream);
        }

        // The serializer object itself is the returned ContentHandler. Pass the same object to
        // closeSerializerHandler.
        return serializer;
    }

    /**
     * Free internal data saved for SAX content handler used for XML serialization.
     * 
     * @param handler
     *            SAX content handler, other handlers than serializers are ignored
     * @see #getSerializerHandler(String, Object)
     * @see #getSerializerHandler(java.io.OutputStream, Object)
     * @see org.xml.sax.ContentHandler
     */
    public static void closeSerializerHandler(ContentHandler handler) {
        // Never throws. Every failure is swallowed, and handlers that are not serializers are left
        // alone.
        try {
            // Unwraps only one level. A wrapper around another wrapper is not recognized as a
            // serializer.
            if (handler instanceof IBContentHandlerWrapper) {
                handler = ((IBContentHandlerWrapper) handler).getWrappedHandler();
            }
            if (handler instanceof IBXmlSerializer) {
                final IBXmlSerializer serializer = (IBXmlSerializer) handler;
                try {
                    // The writer is closed before the stream so that its buffered characters are
                    // flushed into the stream first. Reversing the order would lose buffered
                    // output.
                    final Writer writer = serializer.getWriter();
                    if (null != writer) {
                        writer.close();
                    }
                } catch (final Exception e) {
                }
                try {
                    // Each close has its own try, so a failure in one still lets the following
                    // closes run.
                    final OutputStream oos = serializer.getOutputStream();
                    if (null != oos) {
                        oos.close();
                    }
                } catch (final Exception e) {
                }
                try {
                    // The serializer's own close runs last, after its output targets are closed.
                    serializer.close();
                } catch (final Exception e) {
                    // some other exception thrown by custom implementation of Serializer
                }
            }
        } catch (final Exception e) {
        }
    } //closeSerializerHandler

    /**
     * Creates and return SAX handler for DOM XML creation.
     * 
     * @param doc
     *            document to which element nodes constructed by SAX XML handler will be appended as
     *            children nodes.
     * @return newly created SAX content handler that will create nodes for parsed SAX XML in
     *         specified document
     * @throws IBRTException
     *             with ID=-2 if specified document is null.
     * @see org.w3c.dom.Document
     * @see org.xml.sax.ContentHandler
     */
    public static ContentHandler getDOMBuilderHandler(Document doc) {
        // A null start node means nodes are appended under the document element.
        return getDOMBuilderHandler(doc, null);
    }

    /**
     * Creates and return SAX handler for DOM XML creation.
     * 
     * @param doc
     *            document to which element nodes constructed by SAX XML handler will be appended as
     *            children nodes.
     * @param start
     *            node to which element nodes constructed by SAX XML handler will be appended as
     *            children nodes; if <code>null</code> the document element is used.
     * @return newly created SAX content handler that will create nodes for parsed SAX XML in
     *         specified document
     * @throws IBRTException
     *             with ID=-2 if specified document is null.
     * @see org.w3c.dom.Document
     * @see org.w3c.dom.Node
     * @see org.xml.sax.ContentHandler
     */
    public static ContentHandler getDOMBuilderHandler(Document doc, Node start) {
        // Validate arguments
        if (null == doc) {
            // Only the document is required. The start node has a default.
            throw new IBRTException(-2, "Document document");
        }
        if (null == start) {
            // For a document with no element yet, getDocumentElement returns null, and that null
            // is what gets passed on.
            start = doc.getDocumentElement();
        }
        // create DOM builder handler
        return IBDomBuilderFactory.getDOMBuilder(doc, start);
    }

    /*********************** Constant definitions. *************************************************/
    /**
     * Key of Output properties for output format indentation
     */
    private static final String KEY_INDENT_OXT = "{http://xml.apache.org/xalan}indent-amount";
    /**
     * Key of Output properties for encoding of output serialization
     * 
     * @see java.io.OutputStreamWriter
     */
    private static final String KEY_ENCODING = "encoding";
    /**
     * Value of Output property for output format indentation, default if not provided
     */
    private static final String VALUE_INDENT_XT_DEF = "2";
    /**
     * String constant for property <code>http://java.sun.com/xml/jaxp/properties/schemaLanguage</code>
     */
    private static final String PROP_JAXP_SCHEMALANG = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    /**
     * String constant for property <code>http://java.sun.com/xml/jaxp/properties/schemaSource</code>
     */
    private static final String PROP_JAXP_SCHEMASRC = "http://java.sun.com/xml/jaxp/properties/schemaSource";

    /**
     * String constant for property <code>http://apache.org/xml/features/nonvalidating/load-external-dtd</code>
     */
    private static final String FEAT_NVALID_LDTD = "http://apache.org/xml/features/nonvalidating/load-external-dtd";

    /**
     * String constant for namespace URl of W3C schema
     */
    private static final String NVP_NS_URL_SCHEMA = "http://www.w3.org/2001/XMLSchema";

    /**
     * String validationType "$NONE$" equivalent
     * 
     * @see #parseXmlSource(DefaultHandler, InputSource, String, Object)
     */
    private static final String DEF_NVP_NONE = "$NONE$";

} //class
