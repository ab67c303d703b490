/*
 * Formats XML parsing and XSLT exceptions into a readable message, optionally logs it, and holds a
 * severity threshold that subclasses compare against to decide whether to rethrow. Every public
 * logException overload funnels into the private one, where a null log flag means log. Severity
 * numbers are 0 fatal, 1 error and 2 warning; any other value is labelled as an error.
 */
package com.torrazo.ibolt.commons.xml.handlers;

import com.torrazo.ibolt.commons.logging.IBLog;
import com.torrazo.ibolt.commons.logging.IBLogger;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import org.xml.sax.SAXParseException;

public class IBBaseErrorHandler {

    /** Application logger */
    private static IBLog sLog = IBLogger.getLog(IBBaseErrorHandler.class);

    // severities: 0 = fatal error, 1 = error, 2 = warning
    protected int mThreshold = 1;

    public IBBaseErrorHandler() {
        super();
    }

    public IBBaseErrorHandler(final int threshold) {
        mThreshold = threshold;
    }

    public int getThreshold() {
        return mThreshold;
    }

    public void setThreshold(final int threshold) {
        mThreshold = threshold;
    }

    public static String logException(final Exception e) {
        // Severity -1 falls to the default case, so the message reads "** error: ..." and is
        // logged.
        return logException(e, -1, null);
    }

    public static String logException(final Exception e, final int severity) {
        return logException(e, severity, null);
    }

    public static String logException(final Exception e, final int severity, final boolean log) {
        return logException(e, severity, new Boolean(log));
    }

    /**
     * Returns null for a null exception without logging. Otherwise the text holds a "** " prefix,
     * the processor kind for TransformerException or SAXParseException, and the severity label.
     * For example, a SAXParseException at severity 2 gives "** SAX warning: <message>\nline:<n>,
     * column:<n>, URI:<systemId>".
     */
    private static String logException(final Exception e, final int severity, Boolean log) {
        if (e == null) {
            return null;
        }

        // log exception if no info has been specified on whether to log it or
        // not
        if (log == null) {
            log = Boolean.TRUE;
        }

        String selector = null;
        switch (severity) {
        case 0:
            selector = "fatal error";
            break;
        case 1:
            selector = "error";
            break;
        case 2:
            selector = "warning";
            break;
        default:
            selector = "error";
            break;
        }

        final StringBuffer buffer = new StringBuffer();

        if (e instanceof TransformerException) {
            final TransformerException tre = (TransformerException)e;
            final SourceLocator locator = tre.getLocator();

            buffer.append("** XSLT ").append(selector).append(": ").append(tre.getMessageAndLocation());

            // The extra location lines are added only when the transformer supplied a locator.
            if (locator != null) {
                buffer.append("\nline:").append(String.valueOf(locator.getLineNumber())).append(", column:").append(String.valueOf(locator.getColumnNumber())).append("\nSystemId:").append(String.valueOf(locator.getSystemId()))
                        .append("\nPublicId:").append(String.valueOf(locator.getPublicId()));
            }
        } else if (e instanceof SAXParseException) {
            final SAXParseException spe = (SAXParseException)e;

            buffer.append("** SAX ").append(selector).append(": ").append(spe.getMessage()).append("\nline:").append(String.valueOf(spe.getLineNumber())).append(", column:").append(String.valueOf(spe.getColumnNumber())).append(
                    ", URI:").append(String.valueOf(spe.getSystemId()));
        } else {
            buffer.append("** ").append(selector).append(": ").append(e.getMessage());
        }

        // The message is written at error level for every severity, warnings included, and it is
        // returned whether or not it was logged.
        if (log && sLog.isErrorEnabled()) {
            sLog.error(buffer.toString());
        }

        return buffer.toString();
    }

}
