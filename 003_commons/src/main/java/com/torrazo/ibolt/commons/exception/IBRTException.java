/*
 * Unchecked counterpart of the coded checked exception, with the same constructors and lookups, so
 * it can be thrown without a throws clause. Construction logs the exception once the code and
 * arguments are stored. The helper bound to this instance answers cause, code and message queries
 * from the cause chain.
 */
package com.torrazo.ibolt.commons.exception;

import com.torrazo.ibolt.commons.util.IBI18nUtils;

import java.util.Locale;

/**
@see IBExceptional
 */
public class IBRTException extends RuntimeException implements IBExceptional {
	private IBExceptionHelper mHelper = new IBExceptionHelper(this);

	public IBRTException() {
		super();
		mHelper.log();
	}

	public IBRTException(String message) {
		super(message);
		mHelper.log();
	}

	public IBRTException(String message, Throwable cause) {
		super(message, cause);
		mHelper.log();
	}

	/**
	 * No message reaches the superclass, so getMessage returns null and readable text has to come
	 * from the code.
	 */
	public IBRTException(int aCode) {
		mHelper.mCode = aCode;
		mHelper.log();
	}

	public IBRTException(int aCode, Throwable cause) {
		super(cause);
		mHelper.mCode = aCode;
		mHelper.log();
	}

	public IBRTException(int aCode, Object aMsgArg) {
		mHelper.mCode = aCode;
		mHelper.mFormatArgs = (aMsgArg != null) ? new Object[] { aMsgArg } : null;
		mHelper.log();
	}

	public IBRTException(int aCode, Object[] aMsgArgs) {
		mHelper.mCode = aCode;
		mHelper.mFormatArgs = aMsgArgs;
		mHelper.log();
	}

	public IBRTException(int aCode, Throwable cause, Object aMsgArg) {
		super(cause);
		mHelper.mCode = aCode;
		mHelper.mFormatArgs = (aMsgArg != null) ? new Object[] { aMsgArg } : null;
		mHelper.log();
	}

	public IBRTException(int aCode, Throwable cause, Object[] aMsgArgs) {
		super(cause);
		mHelper.mCode = aCode;
		mHelper.mFormatArgs = aMsgArgs;
		mHelper.log();
	}

	public IBRTException(Throwable cause) {
		super(cause);
		mHelper.log();
	}

	public Throwable getCause(boolean deep) {
		return mHelper.getCause(deep);
	}

	/**
	 * Own code only: a wrapper built without a code reports NO_CODE here even if its cause has
	 * one, unlike getCode(true).
	 */
	public int getCode() {
		return getCode(false);
	}

	public int getCode(boolean deep) {
		return mHelper.getCode(deep);
	}

	public String getLocalizedMessage() {
		return getLocalizedMessage(null);
	}

	public String getLocalizedMessage(Locale locale) {
		return mHelper.getLocalizedMessage(locale);
	}

	public String getLocalizedText(int aCode, Locale locale) {
		return IBI18nUtils.getText(String.valueOf(aCode), IBExceptionConsts.BASE_BUNDLE_NAME, locale);
	}

	/**
	 * Returns the stored array itself, as passed to the constructor, not a copy.
	 */
	public Object[] getMessageArgs() {
		return mHelper.mFormatArgs;
	}
}
