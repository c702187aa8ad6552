// Stand-in for the host platform's class QFilter, used to run the plug-ins here.
// Evaluated in memory against the stand-in store's objects: paths go through base data (compared by
// pk when the path ends at base data), multi base data and entries (any row may match).
package kd.bos.orm.query;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};
    private final String property;
    private final String cp;
    private final Object value;
    private final List<QFilter> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    /**
     * Nests the other filter under this one and returns this same object, so chained and calls all
     * land on the first filter; this stub has no or, unlike the platform's QFilter.
     */
    public QFilter and(QFilter other) {
        nests.add(other);
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Stand-in: whether an object passes, with paths into entryKey read from that one entry row. */
    public boolean test(DynamicObject obj, String entryKey, DynamicObject entryRow) {
        boolean result = testSelf(obj, entryKey, entryRow);
        for (QFilter f : nests) {
            result = result && f.test(obj, entryKey, entryRow);
        }
        return result;
    }

    private boolean testSelf(DynamicObject obj, String entryKey, DynamicObject entryRow) {
        List<Object> values = resolve(obj, property, entryKey, entryRow);
        if (values.isEmpty()) {
            values = Collections.singletonList(null);
        }
        for (Object v : values) {
            if (matches(v, cp, value)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Stand-in: whether one value passes an operator (lower case) against a filter's value. A blank
     * text is null; an order or like with null on either side is no match; null = null holds.
     */
    public static boolean matches(Object v, String cp, Object target) {
        switch (cp) {
            case "is null":
                return v == null || (v instanceof String && ((String) v).trim().isEmpty());
            case "is not null":
                return !matches(v, "is null", null);
            case "=":
                return equalValues(v, target);
            case "!=":
            case "<>":
                return !equalValues(v, target);
            case ">":
            case ">=":
            case "<":
            case "<=":
                if (normalize(v) == null || normalize(target) == null) {
                    return false;
                }
                int c = compareValues(v, target);
                return ">".equals(cp) ? c > 0 : ">=".equals(cp) ? c >= 0 : "<".equals(cp) ? c < 0 : c <= 0;
            case "in":
            case "not in":
                boolean in = false;
                for (Object item : asList(target)) {
                    in |= equalValues(v, item);
                }
                return "in".equals(cp) == in;
            case "like":
                return v != null && target != null && like(v.toString(), target.toString());
            default:
                throw new IllegalArgumentException("unsupported compare type " + cp);
        }
    }

    /** Stand-in: a collection or array value as a list (any other value as a list of one). */
    public static List<Object> asList(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    private static boolean like(String text, String pattern) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            if (c == '%') {
                regex.append(".*");
            } else if (c == '_') {
                regex.append('.');
            } else {
                regex.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
    }

    private static Object normalize(Object v) {
        if (v instanceof DynamicObject) {
            return normalize(((DynamicObject) v).getPkValue());
        }
        if (v instanceof ILocaleString) {
            return v.toString();
        }
        if (v instanceof Number && !(v instanceof BigDecimal)) {
            return new BigDecimal(v.toString());
        }
        return v;
    }

    /**
     * Stand-in: equality across Integer/Long/BigDecimal, booleans as true/false/"1"/"0", dates with
     * dates given as text, base data by pk.
     */
    public static boolean equalValues(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = toBoolean(a);
            return x != null && x.equals(toBoolean(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            return x != null && y != null && x.getTime() == y.getTime();
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            return x != null && y != null ? x.compareTo(y) == 0 : a.toString().equals(b.toString());
        }
        return a.toString().equals(b.toString());
    }

    /** Stand-in: ordering of two values (null first, numbers by value, dates by time, else text). */
    public static int compareValues(Object a, Object b) {
        a = normalize(a);
        b = normalize(b);
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            BigDecimal x = toDecimal(a);
            BigDecimal y = toDecimal(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        return a.toString().compareTo(b.toString());
    }

    /** Stand-in: a number or its text as a BigDecimal; null for anything else. */
    public static BigDecimal toDecimal(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (!(v instanceof Number) && !(v instanceof String)) {
            return null;
        }
        try {
            return new BigDecimal(v.toString().trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Stand-in: a value as a boolean: true/false, 1/0 as number or text; null for anything else. */
    public static Boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        String s = v instanceof String ? ((String) v).trim() : null;
        if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
            return Boolean.TRUE;
        }
        return "0".equals(s) || "false".equalsIgnoreCase(s) ? Boolean.FALSE : null;
    }

    /** Stand-in: a date, its time in milliseconds or its text (as DATE_PATTERNS) as a Date; null for anything else. */
    public static Date toDate(Object v) {
        if (v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            for (String p : DATE_PATTERNS) {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                try {
                    if (s.length() == p.replace("'", "").length()) {
                        return f.parse(s);
                    }
                } catch (ParseException e) {
                    // try the next pattern
                }
            }
        }
        return null;
    }

    /** Stand-in: every value a path reaches from an object (base data as pk, texts as strings). */
    public static List<Object> resolve(DynamicObject obj, String path, String entryKey, DynamicObject entryRow) {
        List<Object> out = new ArrayList<>();
        resolveInto(obj, path.trim(), entryKey, entryRow, out);
        return out;
    }

    private static void resolveInto(DynamicObject o, String path, String entryKey, DynamicObject entryRow, List<Object> out) {
        DynamicObjectType t = o.getDynamicObjectType();
        if (t.getProperty(path) != null) {
            Object v = o.get(path);
            if (v instanceof DynamicObjectCollection && path.equals(entryKey) && entryRow != null) {
                v = entryRow;
            }
            addLeaf(v, out);
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        if (t.getProperty(head) == null) {
            if (dot < 0 && path.endsWith("_id") && t.getProperty(path.substring(0, path.length() - 3)) != null) {
                out.add(o.get(path));
            } else if ("id".equals(path) && o.getDynamicObjectType().getPrimaryKey() != null) {
                out.add(o.getPkValue());
            }
            return;
        }
        String rest = path.substring(dot + 1);
        Object v = o.get(head);
        if (v instanceof DynamicObjectCollection) {
            List<DynamicObject> rows = head.equals(entryKey) && entryRow != null
                    ? Collections.singletonList(entryRow) : (DynamicObjectCollection) v;
            for (DynamicObject row : rows) {
                if (v instanceof MulBasedataDynamicObjectCollection && row.getDynamicObjectType().getProperty(rest.split("\\.")[0]) == null
                        && !rest.startsWith("fbasedataid")) {
                    DynamicObject base = row.getDynamicObject("fbasedataid");
                    if (base != null) {
                        resolveInto(base, rest, entryKey, entryRow, out);
                    }
                } else {
                    resolveInto(row, rest, entryKey, entryRow, out);
                }
            }
        } else if (v instanceof DynamicObject) {
            resolveInto((DynamicObject) v, rest, entryKey, entryRow, out);
        }
    }

    private static void addLeaf(Object v, List<Object> out) {
        if (v instanceof MulBasedataDynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) v) {
                out.add(row.get("fbasedataid_id"));
            }
        } else if (v instanceof DynamicObjectCollection) {
            for (DynamicObject row : (DynamicObjectCollection) v) {
                out.add(row.getPkValue());
            }
        } else if (v instanceof DynamicObject) {
            out.add(((DynamicObject) v).getPkValue());
        } else if (v instanceof ILocaleString) {
            out.add(v.toString());
        } else {
            out.add(v);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (QFilter nest : nests) {
            sb.append(" and (").append(nest).append(')');
        }
        return sb.toString();
    }
}
