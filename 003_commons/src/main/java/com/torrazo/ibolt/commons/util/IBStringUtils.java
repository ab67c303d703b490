package com.torrazo.ibolt.commons.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import com.torrazo.ibolt.commons.lang.IBVariant;

/**
 * String helpers: literal replacing, trimming, splitting, query strings and message formatting.
 */
public class IBStringUtils {

    private static final String DEFAULT_CHARSET = "UTF-8";

    /**
     * Replaces every occurrence of <code>from</code> with <code>to</code>, literally.
     */
    public static String searchReplace(String s, String from, String to) {
        // An empty from would make String.replace put to between every character, so the input
        // comes back unchanged instead.
        if (IBUtils.isEmpty(s) || IBUtils.isEmpty(from)) {
            return s;
        }
        return s.replace(from, IBUtils.ntz(to));
    }

    /**
     * Removes one leading occurrence of <code>expr</code>.
     */
    public static String trimStartExpr(String s, String expr) {
        // Only one leading occurrence goes: "??a" with "?" gives "?a".
        if (IBUtils.isEmpty(s) || IBUtils.isEmpty(expr) || !s.startsWith(expr)) {
            return s;
        }
        return s.substring(expr.length());
    }

    /**
     * Removes a trailing occurrence of <code>expr</code>, or all of them when <code>all</code> is set.
     */
    public static String trimEndExpr(String s, String expr, boolean all) {
        if (IBUtils.isEmpty(s) || IBUtils.isEmpty(expr)) {
            return s;
        }
        // The loop ends because expr is non-empty and each pass shortens s. "a//" with "/" gives
        // "a" when all is set, "a/" otherwise.
        while (s.endsWith(expr)) {
            s = s.substring(0, s.length() - expr.length());
            if (!all) {
                break;
            }
        }
        return s;
    }

    /**
     * @return the part before the last separator, or the whole string when it has none
     */
    public static String substringBeforeLast(String s, String sep) {
        if (IBUtils.isEmpty(s) || IBUtils.isEmpty(sep)) {
            return s;
        }
        int pos = s.lastIndexOf(sep);
        // "a.b.c" with "." gives "a.b".
        return pos == -1 ? s : s.substring(0, pos);
    }

    /**
     * @return the number, left-padded with <code>pad</code> to <code>width</code> characters
     */
    public static String getPaddedNumber(int number, int width, char pad) {
        StringBuffer buffer = new StringBuffer(String.valueOf(number));
        // A width at or below the digit count leaves the number as it is: (7, 3, '0') gives "007",
        // (1234, 3, '0') gives "1234".
        while (buffer.length() < width) {
            buffer.insert(0, pad);
        }
        return buffer.toString();
    }

    /**
     * Splits on a literal separator, keeping empty items in place.
     */
    public static String[] splitList(String s, String sep) {
        if (s == null) {
            return null;
        }
        List<String> items = new ArrayList<String>();
        int start = 0;
        int pos;
        // An empty or null sep yields the whole string as the only item. indexOf with an empty sep
        // would keep finding start, so the check also keeps this loop finite. "a,,b" on "," gives
        // {"a", "", "b"}.
        while (!IBUtils.isEmpty(sep) && (pos = s.indexOf(sep, start)) != -1) {
            items.add(s.substring(start, pos));
            start = pos + sep.length();
        }
        // The tail is always added, so "a," gives {"a", ""}, "" gives {""}, and a non-null input
        // never yields an empty array.
        items.add(s.substring(start));
        return items.toArray(new String[items.size()]);
    }

    /**
     * Splits into rows on <code>rowSep</code>, then each row into items on <code>itemSep</code>; empty rows and
     * items keep their place unless <code>skipEmpty</code> is set.
     */
    public static String[][] split2DList(String s, String rowSep, String itemSep, boolean trim, boolean skipEmpty) {
        if (s == null) {
            return null;
        }
        List<String[]> rows = new ArrayList<String[]>();
        String[] rowItems = splitList(s, rowSep);
        for (int i = 0; i < rowItems.length; i++) {
            // Only rows are trimmed, never items: "a, b" on "," gives "a" and " b". With trim set,
            // a whitespace-only row counts as empty for skipEmpty.
            String row = trim ? rowItems[i].trim() : rowItems[i];
            if (!skipEmpty || row.length() > 0) {
                List<String> kept = new ArrayList<String>();
                for (String item : splitList(row, itemSep)) {
                    if (!skipEmpty || item.length() > 0) {
                        kept.add(item);
                    }
                }
                rows.add(kept.toArray(new String[kept.size()]));
            }
        }
        return rows.toArray(new String[rows.size()][]);
    }

    /**
     * @return the name/value pairs of a query string, URL-decoded
     */
    public static String[][] qryStringToArray(String qry, String charset) throws UnsupportedEncodingException {
        // An empty query gives one row {"", null}. Only one leading "?" is dropped.
        String[] params = splitList(trimStartExpr(IBUtils.ntz(qry), "?"), "&");
        String[][] result = new String[params.length][];
        for (int i = 0; i < params.length; i++) {
            // The split is at the first '=', so a value may contain '='. "a=b=c" gives {"a",
            // "b=c"}, "flag" gives {"flag", null} and "flag=" gives {"flag", ""}.
            int eq = params[i].indexOf('=');
            String name = eq == -1 ? params[i] : params[i].substring(0, eq);
            String value = eq == -1 ? null : params[i].substring(eq + 1);
            result[i] = new String[] { decode(name, charset), value == null ? null : decode(value, charset) };
        }
        return result;
    }

    /**
     * Appends name=value to a query string (which may be null), with "&" between parameters.
     */
    public static String addQryStringParam(String qry, String name, String value, boolean encode, String charset)
            throws UnsupportedEncodingException {
        String cs = IBUtils.ntz(charset, DEFAULT_CHARSET);
        // With encode set the name is encoded as well as the value. Without it, the caller must
        // pass text that is already encoded.
        String param = encode ? URLEncoder.encode(name, cs) + "=" + URLEncoder.encode(IBUtils.ntz(value), cs)
                : name + "=" + IBUtils.ntz(value);
        // No "?" is added in front when qry is empty.
        return IBUtils.isEmpty(qry) ? param : qry + "&" + param;
    }

    public static boolean isInArray(String s, String[] arr) {
        for (int i = 0; arr != null && i < arr.length; i++) {
            // A null s matches a null element.
            if (s == null ? arr[i] == null : s.equals(arr[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Formats with MessageFormat in the given locale (default locale for null).
     */
    public static String formatMessage(String pattern, Object[] args, Locale locale) {
        if (pattern == null) {
            return null;
        }
        // MessageFormat treats single quotes as quoting, so a literal apostrophe in pattern must
        // be doubled ("can''t {0}").
        return new MessageFormat(pattern, locale == null ? Locale.getDefault() : locale).format(args);
    }

    /**
     * Makes a URI or public id into a safe file name: each character other than a letter, a digit, '.', '-' or '_'
     * becomes '_'.
     */
    public static String flattenChars(String s) {
        // Non-ASCII letters and spaces are replaced as well: "a b/c" gives "a_b_c".
        return s == null ? null : s.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * @return a String[][] value as is; a Map's (or Properties') entries as {key, value} rows; else null
     */
    public static String[][] get2DimArrayFromVar(IBVariant var) {
        Object o = var == null ? null : var.toObject();
        if (o instanceof String[][]) {
            return (String[][]) o;
        }
        if (!(o instanceof Map)) {
            return null;
        }
        Map map = (Map) o;
        // Rows follow the map's iteration order. Null keys or values become the text "null"
        // through String.valueOf.
        String[][] result = new String[map.size()][];
        int i = 0;
        for (Iterator iter = map.entrySet().iterator(); iter.hasNext(); i++) {
            Map.Entry entry = (Map.Entry) iter.next();
            result[i] = new String[] { String.valueOf(entry.getKey()), String.valueOf(entry.getValue()) };
        }
        return result;
    }

    private static String decode(String s, String charset) throws UnsupportedEncodingException {
        // URLDecoder turns '+' into a space, as in form encoding.
        return URLDecoder.decode(s, IBUtils.ntz(charset, DEFAULT_CHARSET));
    }
}
