// Stand-in for the host platform's class ListRowClickEvent, used to run the plug-ins here.
package kd.bos.list.events;

import kd.bos.form.control.events.RowClickEvent;

public class ListRowClickEvent extends RowClickEvent {
    public ListRowClickEvent(Object source, int row) {
        super(source, row);
    }
}
