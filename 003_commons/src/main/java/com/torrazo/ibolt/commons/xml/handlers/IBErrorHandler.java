/*
 * SAX error handler that logs every reported problem through logException and rethrows it when the
 * threshold is at least its severity: 0 fatal, 1 error, 2 warning. For example, with threshold 1,
 * error and fatalError throw, while warning returns after logging.
 */
package com.torrazo.ibolt.commons.xml.handlers;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 *
 *  Base error handler of XML resources
 *
 */
public class IBErrorHandler extends IBBaseErrorHandler implements ErrorHandler {

    public IBErrorHandler() {
        super();
    }

    public IBErrorHandler(final int threshold) {
        super(threshold);
    }

    @Override
    public void error(final SAXParseException e) throws SAXException {

        logException(e, 1, true);

        if (mThreshold >= 1) {
            throw e;
        }
    }

    @Override
    public void fatalError(final SAXParseException e) throws SAXException {

        logException(e, 0, true);

        if (mThreshold >= 0) {
            throw e;
        }
    }

    @Override
    public void warning(final SAXParseException e) throws SAXException {

        logException(e, 2, true);

        if (mThreshold >= 2) {
            throw e;
        }
    }
}
