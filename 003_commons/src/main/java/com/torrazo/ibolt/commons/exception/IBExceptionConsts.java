/*
 * Shared names and integer codes for the coded exceptions: the message bundle, the logger, the
 * NO_CODE marker and generic negative codes.
 */
package com.torrazo.ibolt.commons.exception;

public class IBExceptionConsts {
	/**
	 * Resource bundle holding exception texts keyed by code as a decimal string, such as "-12" for
	 * OPERATION_FAILED.
	 */
	public static final String BASE_BUNDLE_NAME = "com.torrazo.ibolt.commons.exception.ExceptionMessages";

	/**
	 * Logger name the exception helper logs each new exception to.
	 */
	public static final String EXCEPTIONS_LOGGER = "commons.module.exceptions";

	// no code (not explicitly stated by Exception constructor)
	public static final int NO_CODE = Integer.MIN_VALUE;

	// generic codes
	public static final int ILLEGAL_ARGS = -1;
	public static final int MISSING_ARGS = -2;
	public static final int INSUFFICIENT_ARGS = -3;
	public static final int MALFORMED_ARGS = -4;
	public static final int TYPE_MISMATCH = -5;
	public static final int FILE_NOT_FOUND = -6;
	public static final int ILLEGAL_OPERATION = -7;
	public static final int CLONE_NOT_SUPPORTED = -8;
	public static final int UNSUPPORTED_OPERATION = -9;
	public static final int SOAP_FAULT_RETURNED = -10;
	public static final int NO_CONTEXT_CLASSLOADER = -11;
	public static final int OPERATION_FAILED = -12;
	public static final int OPERATION_FAILED_WITH_INFO = -13;
    public static final int NON_XML_RESPONSE = -14;

}
