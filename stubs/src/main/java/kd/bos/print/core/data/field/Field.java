// Stand-in for the host platform's class Field, used to run the plug-ins here.
package kd.bos.print.core.data.field;

/** A value of a print data row (text, number, image...). The host may use it directly for any value. */
public class Field {

    private final Object value;

    public Field(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
