// Stand-in for the host platform's class StringUtils, used to run the plug-ins here.
package kd.bos.dataentity.utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    /** Blank: null, "" or whitespace only. */
    public static boolean isBlank(String s) {
        if (s == null) {
            return true;
        }
        for (int i = 0; i < s.length(); i++) {
            if (!Character.isWhitespace(s.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** True when no argument is blank (false for a null or empty argument list). */
    public static boolean isNoneBlank(String... values) {
        if (values == null || values.length == 0) {
            return false;
        }
        for (String v : values) {
            if (isBlank(v)) {
                return false;
            }
        }
        return true;
    }

    /** Splits on any of the separator characters; empty pieces are dropped. null in gives null. */
    public static String[] split(String s, String separatorChars) {
        if (s == null) {
            return null;
        }
        StringTokenizer tokens = separatorChars == null ? new StringTokenizer(s) : new StringTokenizer(s, separatorChars);
        List<String> parts = new ArrayList<>();
        while (tokens.hasMoreTokens()) {
            parts.add(tokens.nextToken());
        }
        return parts.toArray(new String[0]);
    }

    /** Joins with the separator; null elements give "". null in gives null. */
    public static String join(Iterable<?> items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        Iterator<?> it = items.iterator();
        while (it.hasNext()) {
            Object o = it.next();
            if (o != null) {
                sb.append(o);
            }
            if (it.hasNext() && separator != null) {
                sb.append(separator);
            }
        }
        return sb.toString();
    }

    public static String join(Object[] items, String separator) {
        if (items == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < items.length; i++) {
            if (i > 0 && separator != null) {
                sb.append(separator);
            }
            if (items[i] != null) {
                sb.append(items[i]);
            }
        }
        return sb.toString();
    }
}
