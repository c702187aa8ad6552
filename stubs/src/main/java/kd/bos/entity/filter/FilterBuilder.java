// Stand-in for the host platform's class FilterBuilder, used to run the plug-ins here.
package kd.bos.entity.filter;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.entity.MainEntityType;

/**
 * Builds a formula script (commons-jexl3 syntax, run by FormulaEngine) from a condition's filter rows.
 * Each row becomes flt:test(field.path, 'compareType', value); the rows are joined with &&; no rows
 * give "true". Values given as text are converted to the field's type first.
 */
public class FilterBuilder {

    private final MainEntityType entityType;
    private final FilterCondition filterCondition;

    public FilterBuilder(MainEntityType entityType, FilterCondition filterCondition) {
        this.entityType = entityType;
        this.filterCondition = filterCondition;
    }

    public String[] buildFilterScript() {
        List<String> parts = new ArrayList<>();
        for (SimpleFilterRow row : buildFilterRows()) {
            parts.add("flt:test(" + row.getFieldName() + ", '" + row.getCompareType() + "', "
                    + literal(row.getValue()) + ")");
        }
        String script = parts.isEmpty() ? "true" : String.join(" && ", parts);
        return new String[] {script};
    }

    /**
     * Stand-in: the rows that name a field, compiled: the path trimmed, the compare type as a QFilter
     * operator, the value typed as the field's (a list for in / not in).
     */
    public List<SimpleFilterRow> buildFilterRows() {
        List<SimpleFilterRow> rows = new ArrayList<>();
        if (filterCondition == null || filterCondition.getFilterRow() == null) {
            return rows;
        }
        for (SimpleFilterRow row : filterCondition.getFilterRow()) {
            if (row == null || row.getFieldName() == null || row.getFieldName().trim().isEmpty()) {
                continue;
            }
            String fieldName = row.getFieldName().trim();
            String op = FilterRowMatcher.normalizeOp(row.getCompareType());
            if (op == null) {
                throw new IllegalArgumentException("unknown compare type: " + row.getCompareType()
                        + " (field " + fieldName + ")");
            }
            Object value = FilterRowMatcher.targetValue(op, row.getValue());
            FilterField field = FilterField.resolve(entityType, fieldName);
            if (field != null) {
                value = FilterRowMatcher.coerce(value, field.getPropertyType());
            }
            rows.add(new SimpleFilterRow(fieldName, op, value));
        }
        return rows;
    }

    static String literal(Object value) {
        if (value == null) {
            return "null";
        }
        if (value instanceof List) {
            List<String> items = new ArrayList<>();
            for (Object o : (List<?>) value) {
                items.add(literal(o));
            }
            return "[" + String.join(", ", items) + "]";
        }
        if (value instanceof Boolean) {
            return value.toString();
        }
        if (value instanceof Long) {
            return value + "L";
        }
        if (value instanceof Integer) {
            return value.toString();
        }
        if (value instanceof Number) {
            return new BigDecimal(value.toString()).toPlainString() + "B";
        }
        String text = value instanceof Date
                ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) value) : value.toString();
        return "'" + text.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }
}
