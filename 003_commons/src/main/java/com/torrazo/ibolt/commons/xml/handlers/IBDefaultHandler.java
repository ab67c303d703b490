/*
 * SAX handler that resolves external entities through an EntityResolver, by default the one from
 * IBXmlUtils. It passes the three error callbacks to its own IBErrorHandler, whose threshold
 * decides which problems abort the parse.
 */
package com.torrazo.ibolt.commons.xml.handlers;

import com.torrazo.ibolt.commons.xml.IBXmlUtils;

import java.io.IOException;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *
 *  Uses a class implementing EntityResolver for update to date
 * local mirror for DTD and XSD
 *
 */
public class IBDefaultHandler extends DefaultHandler {

    protected EntityResolver mResolver = null;
    protected IBErrorHandler mErrorHandler = new IBErrorHandler();

    @Override
    public InputSource resolveEntity(final String publicId, final String systemId) throws SAXException {
        // The resolver is fetched on first use, so a subclass may set mResolver beforehand to
        // replace it.
        if (mResolver == null) {
            mResolver = IBXmlUtils.getDefEntityResolver();
        }

        // caching local DTD/XSD
        InputSource retVal = null;
        // An IOException from the resolver yields null, which under SAX makes the parser read the
        // entity from its system id itself.
        try {
            retVal = mResolver.resolveEntity(publicId, systemId);
        } catch (final IOException ex) {
            // ignored: the entity is left unresolved
        }
        return retVal;
    }

    /**
     * With the default threshold 1, errors and fatal errors throw and warnings are only logged.
     */
    public void setErrorHandlerThreshold(final int threshold) {
        mErrorHandler.setThreshold(threshold);
    }

    @Override
    public void error(final SAXParseException e) throws SAXException {
        mErrorHandler.error(e);
    }

    @Override
    public void fatalError(final SAXParseException e) throws SAXException {
        mErrorHandler.fatalError(e);
    }

    @Override
    public void warning(final SAXParseException e) throws SAXException {
        mErrorHandler.warning(e);
    }
}
