/*
 * Holds one coded exception's code and message arguments and answers its queries by walking that
 * exception's cause chain. The owner creates it in a field initializer, sets the package-private
 * fields in its constructor, then calls log.
 */
package com.torrazo.ibolt.commons.exception;

import com.torrazo.ibolt.commons.logging.IBLog;
import com.torrazo.ibolt.commons.logging.IBLogger;
import com.torrazo.ibolt.commons.util.IBStringUtils;
import com.torrazo.ibolt.commons.util.IBUtils;

import java.util.Locale;

/**
@see IBExceptional
@see IBException
@see IBRTException
 */
final class IBExceptionHelper {
	private static IBLog sLog = IBLogger.getLog(IBExceptionConsts.EXCEPTIONS_LOGGER);

	Throwable mSuper = null;
	// defaulted to NO_CODE (not explicitly stated by Exception constructor)
	int mCode = IBExceptionConsts.NO_CODE;
	Object[] mFormatArgs = null;

	IBExceptionHelper(Throwable super_) {
		mSuper = super_;
	}

	/**
	 * With deep set, follows getCause to the last link: for A caused by B caused by C it returns
	 * C; null when there is no cause.
	 */
	Throwable getCause(boolean deep) {
		if (!deep) {
			return mSuper.getCause();
		}
		Throwable outermostCause = mSuper.getCause();
		Throwable curCause = outermostCause;
		while (curCause != null) {
			outermostCause = curCause;
			curCause = curCause.getCause();
		}
		return outermostCause;
	}

	/**
	 * Stops at the first uncoded cause: for A, then B (coded), then an IOException, then D
	 * (coded), it returns B.
	 */
	IBExceptional getIBInnerCause() {
		IBExceptional innermostIBCause = null;
		Throwable cause = mSuper.getCause();
		while ((cause != null) && (cause instanceof IBExceptional)) {
			innermostIBCause = (IBExceptional) cause;
			cause = cause.getCause();
		}
		return innermostIBCause;
	}

	/**
	 * Takes the first explicit code, starting with its own and descending only through coded
	 * causes.
	 */
	int getCode(boolean deep) {
		if (!deep)
			return mCode;

		int theCode = mCode;
		Throwable cause = mSuper.getCause();
		while ((theCode == IBExceptionConsts.NO_CODE) && (cause != null) && (cause instanceof IBExceptional)) {
			theCode = ((IBExceptional) cause).getCode(false);
			cause = cause.getCause();
		}
		return theCode;
	}

	String getLocalizedMessage(Locale locale) {
		String theMsg = null;
		// Text comes from the innermost coded cause, or else the owner. Without a code it uses the
		// root cause's message, and an empty result falls back to the owner's plain message.
		IBExceptional ame = getIBInnerCause();
		if (ame == null) {
			ame = (mSuper instanceof IBExceptional) ? (IBExceptional) mSuper : null;
		}

		if (ame != null) {
			int theCode = ame.getCode();
			if (theCode == IBExceptionConsts.NO_CODE) {
				Throwable thr = getCause(true);
				theMsg = (thr != null) ? thr.getMessage() : null;
			} else {
				theMsg = ame.getLocalizedText(theCode, locale);
				Object[] ana = ame.getMessageArgs();
				if (!IBUtils.isEmpty(ana)) {
					theMsg = IBStringUtils.formatMessage(theMsg, ana, locale);
				}
			}
		}

		if (IBUtils.isEmpty(theMsg)) {
			theMsg = mSuper.getMessage();
		}
		return theMsg;
	}

	void log() {
		if (sLog.isErrorEnabled()) {
			sLog.error(null, mSuper);
		}
	}
}
