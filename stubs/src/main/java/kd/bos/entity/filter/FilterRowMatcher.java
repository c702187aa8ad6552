// Stand-in helper for the host platform's filter rows (no class of this name on the host), used to run the plug-ins here.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.orm.query.QFilter;

/**
 * Tests a field value against a filter row with QFilter's comparison (QFilter.matches): =, !=, <>,
 * >, >=, <, <=, in, not in, like (% and _), is null, is not null. Here the compare type and value are
 * normalized first (base data as pk, multi-language text as its text, "a,b" as a list for in), and
 * a multi-value field (multi base data) matches when one of its values does.
 */
public class FilterRowMatcher {

    private FilterRowMatcher() {
    }

    /** The QFilter operator of a compare type, lower case, or null when unknown. */
    public static String normalizeOp(String compareType) {
        if (compareType == null) {
            return null;
        }
        String op = compareType.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
        switch (op) {
            case "<>":
                return "!=";
            case "=":
            case "!=":
            case ">":
            case ">=":
            case "<":
            case "<=":
            case "in":
            case "not in":
            case "like":
            case "is null":
            case "is not null":
                return op;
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
                Object pk = row.get("fbasedataid_id");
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

    /** The values of a filter row's value: a list, an array or one value. */
    private static List<Object> targetValues(Object value) {
        List<Object> out = new ArrayList<>();
        for (Object item : value == null ? Collections.emptyList() : QFilter.asList(value)) {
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
        if (type == Boolean.class) {
            Boolean b = QFilter.toBoolean(value);
            return b == null ? value : b;
        }
        if (Date.class.isAssignableFrom(type)) {
            Date d = QFilter.toDate(value);
            return d == null ? value : d;
        }
        if (type == Long.class || type == Integer.class) {
            BigDecimal n = QFilter.toDecimal(value);
            if (n == null) {
                return value;
            }
            try {
                long l = n.longValueExact();
                return type == Integer.class && l == (int) l ? (Object) (int) l : (Object) l;
            } catch (ArithmeticException e) {
                return n;
            }
        }
        if (type == BigDecimal.class) {
            BigDecimal n = QFilter.toDecimal(value);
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
                default:
                    return anyMatch(values, op, tgt);
            }
        }
        return QFilter.matches(value, op, tgt);
    }

    private static boolean anyMatch(List<?> values, String op, Object target) {
        for (Object v : values) {
            if (QFilter.matches(v, op, target)) {
                return true;
            }
        }
        return false;
    }
}
