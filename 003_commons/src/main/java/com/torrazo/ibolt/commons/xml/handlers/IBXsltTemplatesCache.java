/*
 * Compiles XSLT stylesheets into Templates and reuses them for stylesheets read from local files.
 * A StreamSource whose system id IBXmlUtils.getFile maps to a file is cached under its absolute
 * path with its last-modified time, and recompiled once the file is newer; other sources are
 * compiled on each call. getTransformer creates a new Transformer from the Templates every time,
 * because a Templates object can be shared across threads while a Transformer is not meant to be.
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

import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamSource;

public class IBXsltTemplatesCache {

    /** Application logger */
    private static IBLog sLog = IBLogger.getLog(IBXsltTemplatesCache.class);

    /**
     * Maps an absolute file path to an IBCacheEntry holding the compiled Templates; getTemplates
     * reads and writes it only inside synchronized (sCache).
     */
    private static Map sCache = new HashMap();

    private static final String CLASS_NAME = IBXsltTemplatesCache.class.getName();

    /**
     * Read on every getTemplates call, so caching can be toggled at run time.
     */
    public static final String SYS_PROPERTY_DISABLE = CLASS_NAME + ".disable";

    public static Transformer getTransformer(final String pSystemId) throws IBRTException {
        if (IBUtils.isEmpty(pSystemId)) {
            throw new IBRTException(-2, "String systemId");
        }
        return getTransformer(new StreamSource(pSystemId));
    }

    public static Transformer getTransformer(final Source pSource) throws IBRTException {
        if ( IBUtils.isEmpty(pSource) ) {
            throw new IBRTException(-2, "Source source");
        }

        Transformer transformer = null;
        try {
            Templates templates = getTemplates(pSource);
            // Each call gets its own Transformer, so parameters or output properties set on it do
            // not leak to other callers.
            transformer = templates.newTransformer();
        } catch (Exception ex) {
            if (sLog.isErrorEnabled()) {
                sLog.error(ex);
            }
            // Failures while building the Templates or the Transformer are logged and rethrown as
            // IBRTException.
            throw new IBRTException(ex);
        }
        return transformer;
    }

    public static Templates getTemplates(final String pSystemId) throws IBRTException {
        if (IBUtils.isEmpty(pSystemId)) {
            throw new IBRTException(-2, "String systemId");
        }
        return getTemplates(new StreamSource(pSystemId));
    }

    public static Templates getTemplates(final Source pSource) throws IBRTException {
        if ( IBUtils.isEmpty(pSource) ) {
            throw new IBRTException(-2, "Source source");
        }

        Templates templates = null;
        try {
            if (!isCacheDisabled() && (pSource instanceof StreamSource) && (!IBUtils.isEmpty(pSource.getSystemId())) ) {
                File file = IBXmlUtils.getFile(pSource.getSystemId());
                if (file != null) {
                    synchronized (sCache) {
                        IBCacheEntry entry = (IBCacheEntry) sCache.get(file.getAbsolutePath());
                        // A file edited after caching reports a later timestamp, so the next call
                        // recompiles it and replaces the entry; an unchanged timestamp returns the
                        // cached Templates.
                        if (entry == null || entry.getLastModified() < file.lastModified()) {
                            if (sLog.isDebugEnabled()) {
                                sLog.debug("creating new entry as " + (entry == null ? "does not exist" : "file has been modified") + " [" + file.getAbsolutePath() + "]");
                            }
                            // Compiling happens under the lock, so concurrent callers wait until
                            // it finishes.
                            entry = new IBCacheEntry(newTemplates(pSource), file.lastModified());
                            sCache.put(file.getAbsolutePath(), entry);
                        } else if (sLog.isDebugEnabled()) {
                            sLog.debug("getting entry from cache [" + file.getAbsolutePath() + "]");
                        }
                        templates = (Templates) entry.getEntry();
                    }
                }
            }

            if (templates == null) {
                if (sLog.isDebugEnabled()) {
                    sLog.debug("cache disabled or not a file source - no cache involved");
                }
                templates = newTemplates(pSource);
            }
        } catch ( Exception ex ) {
            if ( sLog.isErrorEnabled() ) {
                sLog.error( ex );
            }

            // Stylesheet compile errors arrive as TransformerConfigurationException and are
            // wrapped in IBRTException after logging.
            throw new IBRTException( ex );
        }

        return templates;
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
            // An empty value disables caching, as does any value IBUtils.toBoolean accepts as
            // true.
            isCacheDisabled = IBUtils.isEmpty(disableProperty) || IBUtils.toBoolean(disableProperty);
        }
        return isCacheDisabled;
    }

    private static Templates newTemplates(final Source pSource) throws TransformerConfigurationException {
        // A new factory is created for each compile, with its default error listener and URI
        // resolver, so IBXsltErrorListener and IBXsltURIResolver take no part here.
        return TransformerFactory.newInstance().newTemplates(pSource);
    }

}
