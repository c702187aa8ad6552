// Stand-in for the host platform's class ListRowSelectAllEvent, used to run the plug-ins here.
package kd.bos.list.events;

public class ListRowSelectAllEvent {
    private final Object source;
    private final boolean selectAll;

    public ListRowSelectAllEvent(Object source, boolean selectAll) {
        this.source = source;
        this.selectAll = selectAll;
    }

    public Object getSource() {
        return source;
    }

    public boolean isSelectAll() {
        return selectAll;
    }
}
