// Stand-in for the host platform's class ListSelectedRow, used to run the plug-ins here.
package kd.bos.entity.datamodel;

import java.io.Serializable;

/** One selected row of a list: the bill's pk. */
public class ListSelectedRow implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Only the bill's pk is held; the platform's row also carries the entry pk and bill number.
     */
    private final Object primaryKeyValue;

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }
}
