// Stand-in for the host platform's class FieldEdit, used to run the plug-ins here.
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** A field's editor. */
public class FieldEdit extends Control {
    /** Plain: enabling the field's cells is the browser's work; nothing here reads it. */
    public void setEnable(String styleKey, boolean enable, int... rowIndexes) {
    }
}
