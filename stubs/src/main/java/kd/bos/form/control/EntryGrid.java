// Stand-in for the host platform's class EntryGrid, used to run the plug-ins here.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.events.PackageDataEvent;
import kd.bos.form.control.events.PackageDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;

/**
 * An entry's grid; its key is the entry key. Host entry points: fireRowClick(row) (focuses the row in
 * the model and calls the row click listeners) and firePackageData(column, row, value).
 */
public class EntryGrid extends Control {
    private final List<PackageDataListener> packageDataListeners = new ArrayList<>();
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();

    public String getEntryKey() {
        return getKey();
    }

    public void addPackageDataListener(PackageDataListener listener) {
        packageDataListeners.add(listener);
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    /** Host: the user clicked this row. */
    public void fireRowClick(int row) {
        if (getModel() != null) {
            getModel().setEntryCurrentRowIndex(getEntryKey(), row);
        }
        RowClickEvent evt = new RowClickEvent(this, row);
        for (RowClickEventListener l : new ArrayList<>(rowClickListeners)) {
            l.entryRowClick(evt);
        }
    }

    /** Host: pack one cell of a row (column = the column's control); the listeners may change the value in place. */
    public void firePackageData(Object column, int rowIndex, Object formatValue) {
        DynamicObject rowData = getModel() == null ? null : getModel().getEntryRowEntity(getEntryKey(), rowIndex);
        PackageDataEvent e = new PackageDataEvent(column, rowData, rowIndex, formatValue);
        for (PackageDataListener l : new ArrayList<>(packageDataListeners)) {
            l.packageData(e);
        }
    }
}
