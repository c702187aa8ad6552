// Stand-in for the host platform's class ChangeData, used to run the plug-ins here.
package kd.bos.entity.datamodel.events;

/** One changed value: the row (entry row index, 0 for a head field) and the new value. */
public class ChangeData {
    /**
     * Unlike the platform's ChangeData, this stub keeps no old value and no row data entity, only
     * the row index and new value.
     */
    private final int rowIndex;
    private final Object newValue;

    public ChangeData(int rowIndex, Object newValue) {
        this.rowIndex = rowIndex;
        this.newValue = newValue;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public Object getNewValue() {
        return newValue;
    }
}
