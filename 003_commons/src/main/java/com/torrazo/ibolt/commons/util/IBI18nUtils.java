package com.torrazo.ibolt.commons.util;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Encoding and resource bundle helpers.
 */
public class IBI18nUtils {

    /**
     * @return the name of the platform's default charset
     */
    public static String getFileEncoding() {
        return Charset.defaultCharset().name();
    }

    /**
     * @return the text of the key in the bundle for the locale (default locale for null), or null when the bundle
     *         or the key is missing: it runs while an exception is being built, so it never throws
     */
    public static String getText(String key, String baseName, Locale locale) {
        try {
            return ResourceBundle.getBundle(baseName, locale == null ? Locale.getDefault() : locale).getString(key);
        } catch (Exception e) {
            return null;
        }
    }
}
