package com.torrazo.ibolt.commons.exception;

import java.util.Locale;

/**
 * The shared contract lets checked and unchecked exceptions resolve codes and messages the same
 * way.
 */
public interface IBExceptional {
	/**
	 * Returns the immediate cause of this exception. If <code>deep</code> flag is set to <code>true</code>, this method will return the root cause.
	 * If no cause, <code>null</code> is returned.
	 */
	Throwable getCause(boolean deep);

	/**
	 * Returns the exception code. Defaulted to <code>Integer.MIN_VALUE</code> if code was not explicitly set in constructor. Same as calling
	 * <code>getCode(false)</code>
	 * 
	 * @see #getCode(boolean)
	 */
	int getCode();

	/**
	 * Returns the exception code.
	 * 
	 * @param deep if <code>true</code>, return the code of the first descendant exception to have an explicitly set code in its constructor. If no such
	 *        descendant is found, returns <code>Integer.MIN_VALUE</code>.
	 * @see #getCode()
	 */
	int getCode(boolean deep);

	/**
	 * @see java.lang.Throwable#getLocalizedMessage()
	 */
	String getLocalizedMessage(Locale l);

	/**
	 * Returns the raw text for a code. Placeholders are filled from getMessageArgs() by the
	 * caller.
	 */
	String getLocalizedText(int aCode, Locale l);

	/**
	 * Returns an object array holding the items for message arguments.
	 */
	Object[] getMessageArgs();
}
