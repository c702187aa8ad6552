// Stand-in for the host platform's class TextField, used to run the plug-ins here.
package kd.bos.print.core.data.field;

/** A text value. */
public class TextField extends Field {

    public TextField() {
    }

    public TextField(String value) {
        super(value);
    }

    @Override
    public String getValue() {
        return (String) super.getValue();
    }
}
