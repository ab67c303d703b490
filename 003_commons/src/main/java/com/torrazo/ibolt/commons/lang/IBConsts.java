/*
 * Holds the shared attribute prefix and three system property names built from it for HTML
 * encoding settings.
 */
package com.torrazo.ibolt.commons.lang;

public final class IBConsts {
	public static final String BASE_ATTR_PREFIX = "com.torrazo.ibolt.commons.";
	/**
	 * Same string as BASE_ATTR_PREFIX.
	 */
	public static final String SCOPED_ATTR_PREFIX = BASE_ATTR_PREFIX;

	public static final String SYS_PROPERTY_HTML_ENCODE_ALLOWED_TAGS = BASE_ATTR_PREFIX + "htmlencode.allowedtags";
	public static final String SYS_PROPERTY_HTML_ENCODE_ENCODED_RANGE = BASE_ATTR_PREFIX + "htmlencode.encodedRange";
	public static final String SYS_PROPERTY_HTML_ENCODE_UNICODE = BASE_ATTR_PREFIX + "htmlencode.encodedUnicode";

	private IBConsts() {
	}
}
