// Stand-in helper for the host platform's filter rows (no class of this name on the host), used to run the plug-ins here.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;

/**
 * Compares a field value with a filter row's value the way a QFilter does: =, !=, <>, >, >=, <, <=,
 * in, not in, like, not like (% and _), is null, is not null. Base data compares by pk, multi-language
 * text by its text, numbers by value, booleans accept true/false/1/0, dates accept their text.
 * A multi-value field (multi base data) matches when one of its values does.
 */
public class FilterRowMatcher {

    private static final String[] DATE_PATTERNS = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm", "yyyy-MM-dd", "yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd"};

    private FilterRowMatcher() {
    }

    /** The QFilter operator of a compare type, lower case, or null when unknown. */
    public static String normalizeOp(String compareType) {
        if (compareType == null) {
            return null;
        }
        String op = compareType.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        switch (op) {
            case "=":
            case "==":
            case "eq":
                return "=";
            case "!=":
            case "<>":
            case "ne":
                return "!=";
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "in":
            case "not in":
            case "like":
            case "not like":
            case "is null":
            case "is not null":
                return op;
            case "notin":
                return "not in";
            case "notlike":
                return "not like";
            case "isnull":
                return "is null";
            case "isnotnull":
                return "is not null";
            default:
                return null;
        }
    }

    /** A field value as conditions see it: base data as pk, multi-language text as text. */
    public static Object normalizeValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return value.toString();
        }
        if (value instanceof MulBasedataDynamicObjectCollection) {
            List<Object> pks = new ArrayList<>();
            for (DynamicObject row : (MulBasedataDynamicObjectCollection) value) {
                Object pk = null;
                if (row.containsProperty("fbasedataid")) {
                    Object ref = row.get("fbasedataid");
                    pk = ref instanceof DynamicObject ? ((DynamicObject) ref).getPkValue() : ref;
                }
                if (pk == null && row.containsProperty("fbasedataid_id")) {
                    pk = row.get("fbasedataid_id");
                }
                if (pk != null) {
                    pks.add(pk);
                }
            }
            return pks;
        }
        if (value instanceof Collection) {
            List<Object> list = new ArrayList<>();
            for (Object o : (Collection<?>) value) {
                list.add(normalizeValue(o));
            }
            return list;
        }
        return value;
    }

    /** The values of a filter row's value: a list, an array, values wrapped as {"value": x}, or one value. */
    public static List<Object> targetValues(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        Collection<?> items;
        if (value instanceof Collection) {
            items = (Collection<?>) value;
        } else if (value instanceof Object[]) {
            items = Arrays.asList((Object[]) value);
        } else {
            items = Collections.singletonList(value);
        }
        List<Object> out = new ArrayList<>();
        for (Object item : items) {
            if (item instanceof Map && ((Map<?, ?>) item).containsKey("value")) {
                item = ((Map<?, ?>) item).get("value");
            }
            out.add(normalizeValue(item));
        }
        return out;
    }

    /** The value a filter row compares with, for an operator: a list for in / not in, else one value. */
    public static Object targetValue(String op, Object value) {
        List<Object> values = targetValues(value);
        if ("in".equals(op) || "not in".equals(op)) {
            if (values.size() == 1 && values.get(0) instanceof String && ((String) values.get(0)).contains(",")) {
                List<Object> split = new ArrayList<>();
                for (String s : ((String) values.get(0)).split(",")) {
                    split.add(s.trim());
                }
                return split;
            }
            return values;
        }
        return values.isEmpty() ? null : values.get(0);
    }

    /** A value converted to a field's type when it is given as text (numbers, booleans, dates). */
    public static Object coerce(Object value, Class<?> type) {
        if (value == null || type == null) {
            return value;
        }
        if (value instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) value) {
                out.add(coerce(o, type));
            }
            return out;
        }
        if (type == Boolean.class || type == boolean.class) {
            Boolean b = toBoolean(value);
            return b == null ? value : b;
        }
        if (Date.class.isAssignableFrom(type)) {
            Date d = toDate(value);
            return d == null ? value : d;
        }
        if (type == Long.class || type == long.class || type == Integer.class || type == int.class) {
            BigDecimal n = toNumber(value);
            if (n == null) {
                return value;
            }
            try {
                long l = n.longValueExact();
                return (type == Integer.class || type == int.class) && l == (int) l ? (Object) (int) l : (Object) l;
            } catch (ArithmeticException e) {
                return n;
            }
        }
        if (type == BigDecimal.class || Number.class.isAssignableFrom(type) || type == double.class) {
            BigDecimal n = toNumber(value);
            return n == null ? value : n;
        }
        return value;
    }

    /** Whether a field value passes a filter row (the namespace function flt:test of formulas). */
    public static boolean test(Object fieldValue, String compareType, Object target) {
        String op = normalizeOp(compareType);
        if (op == null) {
            throw new IllegalArgumentException("unknown compare type: " + compareType);
        }
        Object value = normalizeValue(fieldValue);
        Object tgt = targetValue(op, target);
        if (value instanceof List) {
            List<?> values = (List<?>) value;
            switch (op) {
                case "is null":
                    return values.isEmpty();
                case "is not null":
                    return !values.isEmpty();
                case "!=":
                    return !anyMatch(values, "=", tgt);
                case "not in":
                    return !anyMatch(values, "in", tgt);
                case "not like":
                    return !anyMatch(values, "like", tgt);
                default:
                    return anyMatch(values, op, tgt);
            }
        }
        return testOne(value, op, tgt);
    }

    private static boolean anyMatch(List<?> values, String op, Object target) {
        for (Object v : values) {
            if (testOne(v, op, target)) {
                return true;
            }
        }
        return false;
    }

    private static boolean testOne(Object value, String op, Object target) {
        switch (op) {
            case "is null":
                return isNull(value);
            case "is not null":
                return !isNull(value);
            case "=":
                return valueEquals(value, target);
            case "!=":
                return !valueEquals(value, target);
            case "in":
                return inList(value, target);
            case "not in":
                return !inList(value, target);
            case "like":
                return like(value, target);
            case "not like":
                return !like(value, target);
            default:
                Integer c = compare(value, target);
                if (c == null) {
                    return false;
                }
                switch (op) {
                    case ">":
                        return c > 0;
                    case ">=":
                        return c >= 0;
                    case "<":
                        return c < 0;
                    default:
                        return c <= 0;
                }
        }
    }

    private static boolean isNull(Object value) {
        return value == null || (value instanceof String && ((String) value).trim().isEmpty());
    }

    private static boolean inList(Object value, Object target) {
        for (Object t : targetValues(target)) {
            if (valueEquals(value, t)) {
                return true;
            }
        }
        return false;
    }

    private static boolean like(Object value, Object target) {
        if (value == null || target == null) {
            return false;
        }
        String pattern = target.toString();
        StringBuilder regex = new StringBuilder();
        StringBuilder literal = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%' || ch == '_') {
                if (literal.length() > 0) {
                    regex.append(Pattern.quote(literal.toString()));
                    literal.setLength(0);
                }
                regex.append(ch == '%' ? ".*" : ".");
            } else {
                literal.append(ch);
            }
        }
        if (literal.length() > 0) {
            regex.append(Pattern.quote(literal.toString()));
        }
        return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(value.toString()).matches();
    }

    public static boolean valueEquals(Object a, Object b) {
        a = normalizeValue(a);
        b = normalizeValue(b);
        if (a == null || b == null) {
            return a == null && b == null;
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = toBoolean(a);
            Boolean y = toBoolean(b);
            return x != null && x.equals(y);
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            return x != null && y != null && x.getTime() == y.getTime();
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toNumber(a);
            BigDecimal y = toNumber(b);
            if (x != null && y != null) {
                return x.compareTo(y) == 0;
            }
        }
        return a.toString().equals(b.toString());
    }

    /** The order of two values, or null when they cannot be compared (a null among them). */
    public static Integer compare(Object a, Object b) {
        a = normalizeValue(a);
        b = normalizeValue(b);
        if (a == null || b == null) {
            return null;
        }
        if (a instanceof Date || b instanceof Date) {
            Date x = toDate(a);
            Date y = toDate(b);
            return x == null || y == null ? null : Integer.valueOf(x.compareTo(y));
        }
        if (a instanceof Number || b instanceof Number) {
            BigDecimal x = toNumber(a);
            BigDecimal y = toNumber(b);
            if (x != null && y != null) {
                return x.compareTo(y);
            }
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            Boolean x = toBoolean(a);
            Boolean y = toBoolean(b);
            return x == null || y == null ? null : Integer.valueOf(x.compareTo(y));
        }
        return Integer.signum(a.toString().compareTo(b.toString()));
    }

    public static Boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).doubleValue() != 0;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if ("1".equals(s) || "true".equalsIgnoreCase(s)) {
                return Boolean.TRUE;
            }
            if ("0".equals(s) || "false".equalsIgnoreCase(s)) {
                return Boolean.FALSE;
            }
        }
        return null;
    }

    public static BigDecimal toNumber(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String) {
            try {
                return new BigDecimal(((String) v).trim());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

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
}
