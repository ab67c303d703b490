/*
 * XSLT error listener with the same rule as the SAX handler: each problem is logged, then rethrown
 * when the threshold reaches its severity (0 fatal, 1 error, 2 warning). Only the no-argument
 * constructor exists, so a threshold other than 1 must be set through setThreshold.
 */
package com.torrazo.ibolt.commons.xml.handlers;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

/**
 *
 *  Error listener of XSLT transformations
 */
public class IBXsltErrorListener extends IBBaseErrorHandler implements ErrorListener {

    public IBXsltErrorListener() {
        super();
    }

    @Override
    public void error(final TransformerException e) throws TransformerException {

        logException(e, 1, true);

        if (mThreshold >= 1) {
            throw e;
        }
    }

    @Override
    public void fatalError(final TransformerException e) throws TransformerException {

        logException(e, 0, true);

        if (mThreshold >= 0) {
            throw e;
        }
    }

    @Override
    public void warning(final TransformerException e) throws TransformerException {

        logException(e, 2, true);

        if (mThreshold >= 2) {
            throw e;
        }
    }

}
