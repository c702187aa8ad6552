// Stand-in for the host platform's class DataRowSet, used to run the plug-ins here.
package kd.bos.print.core.data;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.print.core.data.field.Field;

/** One row of print data: fields by key, in the order they were put. */
public class DataRowSet {

    private final Map<String, Field> fields = new LinkedHashMap<>();

    public DataRowSet() {
    }

    public void put(String key, Field field) {
        fields.put(key, field);
    }

    /** The field of that key, or null. */
    public Field getField(String key) {
        return fields.get(key);
    }

    public boolean containsKey(String key) {
        return fields.containsKey(key);
    }

    public Map<String, Field> getFieldMap() {
        return fields;
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
