// Stand-in for the host platform's class PackageDataEvent, used to run the plug-ins here.
package kd.bos.form.control.events;

import kd.bos.dataentity.entity.DynamicObject;

/** A grid cell being packed for the client: its column control (source), row data, row index and value. */
public class PackageDataEvent {
    private final Object source;
    private final DynamicObject rowData;
    private final int rowIndex;
    private final Object formatValue;

    public PackageDataEvent(Object source, DynamicObject rowData, int rowIndex, Object formatValue) {
        this.source = source;
        this.rowData = rowData;
        this.rowIndex = rowIndex;
        this.formatValue = formatValue;
    }

    public Object getSource() {
        return source;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getFormatValue() {
        return formatValue;
    }
}
