/*
 * Builds W3C XML Schema objects and reuses them for schemas read from local files. A single
 * StreamSource whose system id IBXmlUtils.getFile maps to a file is cached under the file's
 * absolute path with its last-modified time, and rebuilt once the file is newer. Several sources,
 * other Source types, or ids with no file get a new Schema on every call. getValidator builds on
 * getSchema and returns a fresh Validator each time, while the Schema itself is shared.
 */
package com.torrazo.ibolt.commons.xml.handlers;

import com.torrazo.ibolt.commons.exception.IBRTException;
import com.torrazo.ibolt.commons.logging.IBLog;
import com.torrazo.ibolt.commons.logging.IBLogger;
import com.torrazo.ibolt.commons.util.IBUtils;
import com.torrazo.ibolt.commons.xml.IBXmlUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.xml.sax.SAXException;

public class IBSchemaCache {
    /** Application logger */
    private static IBLog sLog = IBLogger.getLog(IBSchemaCache.class);

    /**
     * Maps an absolute file path to an IBCacheEntry holding the Schema; getSchema reads and writes
     * it only inside synchronized (sCache).
     */
    private static Map sCache = new HashMap();

    private static final String CLASS_NAME = IBSchemaCache.class.getName();

    /**
     * Read on every call, so caching can be switched off or on at run time.
     */
    public static final String SYS_PROPERTY_DISABLE = CLASS_NAME + ".disable";

    public static Validator getValidator(final String pSystemId) throws IBRTException {
        if (IBUtils.isEmpty(pSystemId)) {
            throw new IBRTException(-2, "String systemId");
        }
        return getValidator(new StreamSource(pSystemId));
    }

    public static Validator getValidator(final Source pSource) throws IBRTException {
        return getValidator(new Source[] { pSource });
    }

    /**
     * Any failure, from reading the schema to creating the validator, is logged and rethrown as
     * IBRTException.
     */
    public static Validator getValidator(final Source[] pSources) throws IBRTException {
        if ( IBUtils.isEmpty(pSources) ) {
            throw new IBRTException(-2, "Source[] sources");
        }

        Validator validator = null;
        try {
            Schema schema = getSchema(pSources);
            validator = schema.newValidator();
        } catch (Exception ex) {
            if (sLog.isErrorEnabled()) {
                sLog.error(ex);
            }
            throw new IBRTException(ex);
        }
        return validator;
    }

    public static Schema getSchema(final String pSystemId) throws IBRTException {
        if (IBUtils.isEmpty(pSystemId)) {
            throw new IBRTException(-2, "String systemId");
        }
        return getSchema(new StreamSource(pSystemId));
    }

    public static Schema getSchema(final Source pSource) throws IBRTException {
        return getSchema(new Source[] { pSource });
    }

    public static Schema getSchema(final Source[] pSources) throws IBRTException {
        if ( IBUtils.isEmpty(pSources) ) {
            throw new IBRTException(-2, "Source[] sources");
        }

        Schema schema = null;
        try {
            // Only a single source is cached, because the key is one file path.
            if (!isCacheDisabled() && (pSources.length == 1)) {
                Source source = pSources[0];
                if ((source instanceof StreamSource) && (!IBUtils.isEmpty(source.getSystemId())) ) {
                    File file = IBXmlUtils.getFile(source.getSystemId());
                    if (file != null) {
                        synchronized (sCache) {
                            IBCacheEntry entry = (IBCacheEntry) sCache.get(file.getAbsolutePath());
                            // For example, an entry stored at 1000 is rebuilt when the file now
                            // reports 2000 and reused while it still reports 1000. A deleted file
                            // reports 0 through File.lastModified, so its old entry keeps being
                            // returned.
                            if (entry == null || entry.getLastModified() < file.lastModified()) {
                                if (sLog.isDebugEnabled()) {
                                    sLog.debug("creating new entry as " + (entry == null ? "does not exist" : "file has been modified") + " [" + file.getAbsolutePath() + "]");
                                }
                                // The schema is compiled while the lock is held, so other callers
                                // wait, even those asking for unrelated files.
                                entry = new IBCacheEntry(newSchema(pSources), file.lastModified());
                                sCache.put(file.getAbsolutePath(), entry);
                            } else if (sLog.isDebugEnabled()) {
                                sLog.debug("getting entry from cache [" + file.getAbsolutePath() + "]");
                            }
                            schema = (Schema) entry.getEntry();
                        }
                    }
                }
            }

            // Reached whenever the cache branch was not taken, since that branch either sets a
            // schema or throws.
            if (schema == null) {
                if (sLog.isDebugEnabled()) {
                    sLog.debug("cache disabled or not a file source - no cache involved");
                }
                schema = newSchema(pSources);
            }
        } catch ( Exception ex ) {
            if ( sLog.isErrorEnabled() ) {
                sLog.error( ex );
            }

            throw new IBRTException( ex );
        }

        return schema;
    }


    public synchronized static void clearCache() {
        sCache.clear();
    }

    private static boolean isCacheDisabled() {
        boolean isCacheDisabled = false;
        String disableProperty = System.getProperty(SYS_PROPERTY_DISABLE);
        if (disableProperty == null) {
            isCacheDisabled = false;
        } else {
            // An empty value disables caching, as does any value Boolean.valueOf reads as true,
            // such as "TRUE"; "false" or "no" keep it on.
            isCacheDisabled = disableProperty.length() == 0 || Boolean.valueOf(disableProperty).booleanValue();
        }
        return isCacheDisabled;
    }

    private static Schema newSchema(final Source[] pSources) throws SAXException {
        SchemaFactory schemaFactory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
        // Problems found while compiling go to the default handler from IBXmlUtils, whose
        // threshold decides whether they abort compilation.
        schemaFactory.setErrorHandler(IBXmlUtils.getDefErrorHandler());
        return schemaFactory.newSchema(pSources);
    }

}
