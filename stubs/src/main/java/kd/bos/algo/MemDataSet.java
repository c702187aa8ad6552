// Stand-in for the host platform's data sets: a DataSet over rows held in memory, used to run the plug-ins here.
package kd.bos.algo;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;

/**
 * A DataSet over rows already read. DB and the ORM stand-in build their results with it.
 */
public class MemDataSet implements DataSet {
    private final String[] fieldNames;
    private final Map<String, Integer> index = new HashMap<>();
    private final List<Object[]> rows;
    private int pos;
    private boolean closed;

    public MemDataSet(String[] fieldNames, List<Object[]> rows) {
        this.fieldNames = fieldNames.clone();
        this.rows = rows;
        for (int i = 0; i < fieldNames.length; i++) {
            index.putIfAbsent(fieldNames[i].toLowerCase(Locale.ROOT), i);
        }
    }

    public String[] getFieldNames() {
        return fieldNames.clone();
    }

    @Override
    public boolean hasNext() {
        return !closed && pos < rows.size();
    }

    @Override
    public Row next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return new MemRow(rows.get(pos++));
    }

    @Override
    public void close() {
        closed = true;
    }

    private class MemRow implements Row {
        private final Object[] values;

        MemRow(Object[] values) {
            this.values = values;
        }

        private Object get(String field) {
            Integer i = index.get(field.toLowerCase(Locale.ROOT));
            if (i == null) {
                throw new IllegalArgumentException("DataSet has no field " + field);
            }
            return values[i];
        }

        @Override
        public Object get(int i) {
            return values[i];
        }

        @Override
        public String getString(String field) {
            Object v = get(field);
            return v == null ? null : v.toString();
        }

        @Override
        public Long getLong(String field) {
            Object v = get(field);
            if (v == null) {
                return null;
            }
            return v instanceof Number ? ((Number) v).longValue() : Long.valueOf(v.toString().trim());
        }

        @Override
        public Integer getInteger(String field) {
            Object v = get(field);
            if (v == null) {
                return null;
            }
            return v instanceof Number ? ((Number) v).intValue() : Integer.valueOf(v.toString().trim());
        }

        @Override
        public Date getDate(String field) {
            Object v = get(field);
            if (v == null || v instanceof Date) {
                return (Date) v;
            }
            throw new IllegalArgumentException("field " + field + " is no date: " + v);
        }
    }
}
