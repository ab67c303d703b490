package com.torrazo.ibolt.commons.xml;

import com.torrazo.ibolt.commons.exception.IBRTException;
import com.torrazo.ibolt.commons.logging.IBLog;
import com.torrazo.ibolt.commons.logging.IBLogger;
import com.torrazo.ibolt.commons.util.IBUtils;
import com.torrazo.ibolt.commons.xml.handlers.IBEntityResolver;
import com.torrazo.ibolt.commons.xml.handlers.IBErrorHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;

import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;

/**
 * Generic XML helper methods. This class consists exclusively of static methods that provide
 * generic XML-related support for platform.
 * <p>
 * 
 * @see com.torrazo.ibolt.commons.xml.IBSaxUtils
 */

public final class IBXmlUtils {
    /** Constant protocol name for File protocol. **/
    private static final String FILE_PROTOCOL = "file";

    /** Private logger. **/
    private static IBLog sLog = IBLogger.getLog(IBXmlUtils.class);

    /**
     * Prevents generation of default constructor.
     */
    private IBXmlUtils() {
    }

    /**
     * Gets platform default SAX2 handler for XML parsing error handling.
     * <p>
     * 
     * @return default platform standard parser error handler.
     * @see org.xml.sax.ErrorHandler
     * @see com.torrazo.ibolt.commons.xml.handlers.IBErrorHandler
     */
    public static ErrorHandler getDefErrorHandler() {

        // A new instance on each call, so nothing is shared between parsers.
        return new IBErrorHandler();

        // getDefErrorHandler
    }

    /**
     * Gets platform default SAX2 entity resolver.
     * <p>
     * NOTE: This resolver must be set (registered) in parser as SAX2 EntityResolver to take
     * effect.
     * <p>
     * 
     * @return default platform entity resolver.
     * @see org.xml.sax.EntityResolver
     * @see com.torrazo.ibolt.commons.xml.handlers.IBEntityResolver
     */
    public static EntityResolver getDefEntityResolver() {

        // A new instance on each call. It takes effect only once registered on the parser.
        return new IBEntityResolver();

        // getDefEntityResolver
    }

    /**
     * Opens an InputStream for the location resolving its content to InputStream. The location
     * is tried as URL first and as file path then.
     * <p>
     * 
     * @param location
     *            of the input source that will be opened as InputStream.
     * @return InputStream for specified <code>location</code> or <code>null</code> for empty
     *         location. Returned stream must be closed to prevent resource leaks.
     * @throws IBRTException
     *             if InputStream for the <code>location</code> cannot be opened.
     */
    public static InputStream getInputStream(final String location) {

        // An empty location gives null, not an exception, so callers must check the result.
        if (IBUtils.isEmpty(location)) { return null;
        // quick exit - uninitialized location
        }
        InputStream uis = null;

        // try to get resource as URL
        try {

            final URL aUrl = new URL(location);
            if (null == aUrl) { return null;
            // quick exit - cannot get from genereated URL
            }
            // A location that parses as a URL but cannot be opened ends here as IBRTException. It
            // is not retried as a file path.
            uis = aUrl.openStream();
        } catch (final MalformedURLException mfue) {
            // not a protocol URL
        } catch (final Exception anye) {
            // various other exceptions opening URL
            throw new IBRTException(anye);
        }

        // Reached only for locations that did not parse as a URL.
        if (null == uis) { // it is not an URL - try if file
            try {
                // The caller owns the returned stream and must close it.
                uis = new FileInputStream(location);
            } catch (final Exception anye) {
                // various other errors, incl. file does not exist
                throw new IBRTException(anye);
            }
        }

        // finish
        return uis;

        // getInputStream
    }

    /**
     * Tries to resolve <code>location</code> String to java <code>File</code> object. A URL
     * location is resolved only for protocol "file"; a location that is not a URL is taken as
     * file path.
     * <p>
     * Returned <code>File</code> objects is never open so it is not needed to close it.
     * <p>
     * 
     * @param location
     *            of the file to be opened as URL.
     * @return java.io.File instance for the location or <code>null</code> for empty
     *         <code>location</code> or URL of other protocol than "file".
     */
    public static File getFile(final String location) {

        if (IBUtils.isEmpty(location)) { return null;
        // quick exit - uninitialized location
        }
        File aFile = null;

        // try to get URL for location
        try {

            // A URL with any protocol other than "file" gives null and is not retried as a path.
            // Before decoding, "+" is turned into "%2B", because URLDecoder otherwise reads a plus
            // as a space. For example, file:/tmp/a+b%20c.xml gives /tmp/a+b c.xml.
            final URL aUrl = new URL(location);
            // accept only file protocol
            if (null == aUrl || !aUrl.getProtocol().equalsIgnoreCase(FILE_PROTOCOL)) { return null;
            }
            // create file for resolved URL
            aFile = new File(URLDecoder.decode(aUrl.getPath().replace("+", "%2B"), "UTF-8")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        } catch (final MalformedURLException mfue) {
            // not a protocol URL
        } catch (final Exception anye) {
            // paranoid - catch various other exceptions opening URL
            throw new IBRTException(anye);
        }

        // A location that is not a URL is used as a path unchanged. A relative path stays relative
        // to the working directory.
        if (null == aFile) { // it is not an URL - try if file
            try {
                aFile = new File(location);
            } catch (final Exception anye) {
                throw new IBRTException(anye);
            }
        }

        // finish
        return aFile;
        // getFile
    }

    /**
     * Tries to resolve <code>file</code> java.io.File object to valid fileSystemId that can be used
     * by SAX handlers or other URL reliant parsers.
     * <p>
     * 
     * @param file
     *            for which fileSystemId must be extracted.
     * @return fileSystemId for java File or <code>null</code> if file to some reason cannot provide
     *         own fileSystemId.
     */
    public static String getFileSystemId(final File file) {

        if (null == file) { return null;
        // quick exit - uninitialized file
        }
        String fileSystemId = null;

        try {
            // Any failure yields null rather than an exception. For example, /tmp/x.xml gives
            // file:/tmp/x.xml.
            fileSystemId = file.toURL().toExternalForm();
        } catch (final Exception e) {
        }

        return fileSystemId;
    }

    /**
     * Tries to extract protocol prefix to fileSystemId for <code>location</code>. If
     * <code>location</code> is not a URL, the protocol of its file system id is returned.
     * <p>
     * 
     * @param location
     *            for which the protocol part must be extracted.
     * @return protocol part of the location or <code>null</code> if it cannot be determined.
     */
    public static String getProtocol(final String location) {

        if (IBUtils.isEmpty(location)) { return null;
        // quick exit - uninitialized location
        }
        String protocol = null;

        // try to parse protocol prefix directly
        try {
            // A location with an unknown or missing protocol throws here, and that is ignored.
            protocol = new URL(location).getProtocol();
        } catch (final Exception e) {
        }

        if (IBUtils.isEmpty(protocol)) {
            try {
                // Fallback for plain paths. The path is converted to a file URL, so "data/in.xml"
                // reports "file".
                protocol = new URL(getFileSystemId(new File(location))).getProtocol();
            } catch (final Exception e) {
            }
        }

        // null only when neither a URL nor a file path produced a protocol.
        return protocol;

        // getProtocol
    }

    /**
     * Wraps text with <code>character data</code> section markers.
     * <p>
     * Markers look like <code>&lt;![CDATA[...]]&gt;</code> where <code>...</code> is <code>text</code>
     * argument. Each <code>]]&gt;</code> substring in <code>text</code> is replaced with
     * <code>]]]]&gt;&lt;![CDATA[&gt;</code> so that it does not end the section early.
     * <p>
     * 
     * @param text
     *            to be wrapped with CDATA markers.
     * @return text value wrapped with CDATA markers.
     * 
     */
    public static String wrapCDATAText(final String text) {

        // Each "]]>" is split across two CDATA sections, so the section does not end early. For
        // example, "a]]>b" becomes <![CDATA[a]]]]><![CDATA[>b]]>, which reads back as a]]>b. Empty
        // input gives <![CDATA[]]>.
        return "<![CDATA[" //$NON-NLS-1$
                + (IBUtils.isEmpty(text) ? "" : text.replaceAll("]]>", "]]]]><![CDATA[>")) //$NON-NLS-1$ //$NON-NLS-2$
                + "]]>"; //$NON-NLS-1$
        // wrapCDATAText
    }

    // IBXmlUtils
}
