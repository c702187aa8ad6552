// Stand-in for the host platform's class BillList, used to run the plug-ins here.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowSelectAllEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * The bill list control of a list view. Its entity is the list's billFormId.
 * Host entry points: setSelectedRows, fireListRowClick(row), fireListRowSelectAll(); setFilter and
 * refreshData are recorded (getFilter, getRefreshCount).
 */
public class BillList extends Control {
    private ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final List<Consumer<ListRowSelectAllEvent>> selectAllListeners = new ArrayList<>();
    private QFilter filter;
    private int refreshCount;

    public String getEntityId() {
        return getView() instanceof IListView ? ((IListView) getView()).getBillFormId() : null;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    /** Host: the rows the user selected. */
    public void setSelectedRows(ListSelectedRowCollection selectedRows) {
        this.selectedRows = selectedRows == null ? new ListSelectedRowCollection() : selectedRows;
    }

    public void addListRowSelectAllListeners(Consumer<ListRowSelectAllEvent> listener) {
        selectAllListeners.add(listener);
    }

    public String getListGridViewKey() {
        return "gridview";
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public QFilter getFilter() {
        return filter;
    }

    /**
     * Only counts the call for getRefreshCount. No rows are reloaded, whereas the platform's bill
     * list reloads the rows it shows.
     */
    public void refreshData() {
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    /** Host: the user clicked a row; the view's list plug-ins hear listRowClick. */
    public void fireListRowClick(int row) {
        ListRowClickEvent evt = new ListRowClickEvent(this, row);
        if (getView() == null) {
            return;
        }
        FormViewPluginProxy proxy = getView().getService(FormViewPluginProxy.class);
        if (proxy == null) {
            return;
        }
        for (IFormPlugin p : new ArrayList<>(proxy.getPlugIns())) {
            if (p instanceof AbstractListPlugin) {
                ((AbstractListPlugin) p).listRowClick(evt);
            }
        }
    }

    /** Host: the user ticked select-all; the select-all listeners hear it. */
    public void fireListRowSelectAll() {
        ListRowSelectAllEvent evt = new ListRowSelectAllEvent();
        for (Consumer<ListRowSelectAllEvent> l : new ArrayList<>(selectAllListeners)) {
            l.accept(evt);
        }
    }
}
