// Stand-in for the host platform's class DataRowSet, used to run the plug-ins here.
package kd.bos.print.core.data;

import java.util.HashMap;
import java.util.Map;

import kd.bos.print.core.data.field.Field;

/** One row of print data: fields by key. */
public class DataRowSet {

    private final Map<String, Field> fields = new HashMap<>();

    public void put(String key, Field field) {
        fields.put(key, field);
    }

    /** The field of that key, or null. */
    public Field getField(String key) {
        return fields.get(key);
    }
}
