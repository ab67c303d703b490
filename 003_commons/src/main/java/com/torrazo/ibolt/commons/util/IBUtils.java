package com.torrazo.ibolt.commons.util;

import java.lang.reflect.Array;
import java.util.Map;

import org.w3c.dom.NodeList;

/**
 * General helpers: emptiness checks, null-to-empty and lenient conversions.
 */
public class IBUtils {

    /**
     * The platform's line separator
     */
    public static final String NLN = System.getProperty("line.separator");

    /**
     * URL protocol prefixes (lower case), longest first
     */
    public static final String[] PROTOCOLS = { "https://", "ftps://", "sftp://", "http://", "file://", "ftp://" };

    /**
     * @return true when the string is null or ""
     */
    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * @return true when the object is null, or an empty string, array, node list, map or buffer
     */
    public static boolean isEmpty(Object o) {
        if (o == null) {
            return true;
        }
        if (o instanceof String) {
            return isEmpty((String) o);
        }
        if (o.getClass().isArray()) {
            return Array.getLength(o) == 0;
        }
        if (o instanceof NodeList) {
            return ((NodeList) o).getLength() == 0;
        }
        if (o instanceof Map) {
            return ((Map) o).isEmpty();
        }
        if (o instanceof StringBuffer) {
            return ((StringBuffer) o).length() == 0;
        }
        return false;
    }

    /**
     * @return "" for null, else the string itself
     */
    public static String ntz(String s) {
        return s == null ? "" : s;
    }

    /**
     * @return def when the string is null or "", else the string itself
     */
    public static String ntz(String s, String def) {
        return isEmpty(s) ? def : s;
    }

    public static boolean toBoolean(String s) {
        return toBoolean(s, false);
    }

    /**
     * @return true for "true", "yes", "y", "on" or "1", false for "false", "no", "n", "off" or "0" (any case,
     *         trimmed), def for anything else
     */
    public static boolean toBoolean(String s, boolean def) {
        if (isEmpty(s)) {
            return def;
        }
        String v = s.trim().toLowerCase();
        if (v.equals("true") || v.equals("yes") || v.equals("y") || v.equals("on") || v.equals("1")) {
            return true;
        }
        if (v.equals("false") || v.equals("no") || v.equals("n") || v.equals("off") || v.equals("0")) {
            return false;
        }
        return def;
    }

    public static boolean toBoolean(Object o) {
        return toBoolean(o, false);
    }

    /**
     * Boolean as is, numbers are true unless 0, others by their text
     */
    public static boolean toBoolean(Object o, boolean def) {
        if (o instanceof Boolean) {
            return ((Boolean) o).booleanValue();
        }
        if (o instanceof Number) {
            return ((Number) o).doubleValue() != 0;
        }
        return o == null ? def : toBoolean(o.toString(), def);
    }

    public static long toLong(String s) {
        return toLong(s, 0L);
    }

    public static long toLong(String s, long def) {
        try {
            return Long.parseLong(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static double toDouble(String s, double def) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return def;
        }
    }

    /**
     * @return true when the string is an integer as Long.parseLong reads it
     */
    public static boolean isInt(String s) {
        try {
            Long.parseLong(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * @return a new array with the elements of a followed by those of b
     */
    public static Object[] concatArrays(Object[] a, Object[] b) {
        Object[] result = new Object[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
