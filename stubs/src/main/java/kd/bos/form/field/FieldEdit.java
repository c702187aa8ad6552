// Stand-in for the host platform's class FieldEdit, used to run the plug-ins here.
package kd.bos.form.field;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.form.control.Control;

/** A field's editor; setEnable per row is recorded (getRowEnable). */
public class FieldEdit extends Control {
    private final Map<Integer, Boolean> rowEnable = new LinkedHashMap<>();

    public void setEnable(String styleKey, boolean enable, int... rowIndexes) {
        if (rowIndexes == null || rowIndexes.length == 0) {
            rowEnable.put(-1, enable);
            return;
        }
        for (int row : rowIndexes) {
            rowEnable.put(row, enable);
        }
    }

    /** Row index to enabled; -1 for the field as a whole. */
    public Map<Integer, Boolean> getRowEnable() {
        return rowEnable;
    }
}
