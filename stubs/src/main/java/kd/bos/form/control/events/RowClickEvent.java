// Stand-in for the host platform's class RowClickEvent, used to run the plug-ins here.
package kd.bos.form.control.events;

public class RowClickEvent {
    private final Object source;
    private final int row;

    public RowClickEvent(Object source, int row) {
        this.source = source;
        this.row = row;
    }

    public Object getSource() {
        return source;
    }

    public int getRow() {
        return row;
    }
}
