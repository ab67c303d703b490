package com.torrazo.ibolt.commons.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Date and time parsing.
 */
public class IBDateTimeUtils {

    /**
     * @return the date, or null when the whole string does not match the pattern
     */
    public static Date parseDateTime(String s, String pattern) {
        return parseDateTime(s, pattern, null);
    }

    /**
     * @return the date, or def when the whole string does not match the pattern
     */
    public static Date parseDateTime(String s, String pattern, Date def) {
        if (IBUtils.isEmpty(s) || IBUtils.isEmpty(pattern)) {
            return def;
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date result = format.parse(s, pos);
        return result == null || pos.getIndex() != s.length() ? def : result;
    }
}
