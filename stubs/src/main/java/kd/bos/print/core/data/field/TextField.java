// Stand-in for the host platform's class TextField, used to run the plug-ins here.
package kd.bos.print.core.data.field;

/** A text value. */
public class TextField extends Field {

    public TextField(String value) {
        super(value);
    }
}
