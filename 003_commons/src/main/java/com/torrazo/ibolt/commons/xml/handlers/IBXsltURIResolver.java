/*
 * URI resolver for XSLT that resolves nothing itself: it traces each requested href and its base
 * when trace logging is on, then returns null so the processor resolves includes and imports by
 * its own rules.
 */
package com.torrazo.ibolt.commons.xml.handlers;

import com.torrazo.ibolt.commons.logging.IBLog;
import com.torrazo.ibolt.commons.logging.IBLogger;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

/**
 *
 *  URI resolver of XSLT transformations
 */
public class IBXsltURIResolver implements URIResolver {

    /** Application logger */
    private static IBLog sLog = IBLogger.getLog(IBXsltURIResolver.class);


    @Override
    public Source resolve(final String href, final String base) throws TransformerException {
        // The guard avoids building the trace string when tracing is off.
        if (sLog.isTraceEnabled()) {
            sLog.trace("resolve href:" + href + ", base:" + base);
        }

        // null leaves resolution to the processor's default
        return null;
    }
}
