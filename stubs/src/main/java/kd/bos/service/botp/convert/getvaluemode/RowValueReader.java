// Stand-in helper for the host platform's value modes (no class of this name on the host), used to run the plug-ins here.
package kd.bos.service.botp.convert.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Reads a variable from a row: through its property in fieldProps, else by its name (a path) on the row. */
final class RowValueReader {

    private RowValueReader() {
    }

    static Object read(Map<String, DynamicProperty> fieldProps, DynamicObject row, String var) {
        if (row == null) {
            return null;
        }
        DynamicProperty prop = fieldProps == null ? null : fieldProps.get(var);
        if (prop != null) {
            return prop.getValue(row);
        }
        try {
            return row.get(var);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
