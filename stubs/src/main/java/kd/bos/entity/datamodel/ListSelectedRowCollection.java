// Stand-in for the host platform's class ListSelectedRowCollection, used to run the plug-ins here.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {
    private static final long serialVersionUID = 1L;

    /** Stand-in: rows for these bill pks. */
    public static ListSelectedRowCollection of(Object... primaryKeyValues) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : primaryKeyValues) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    /** The distinct bill pks, in row order. */
    public Object[] getPrimaryKeyValues() {
        Set<Object> pks = new LinkedHashSet<>();
        for (ListSelectedRow row : this) {
            pks.add(row.getPrimaryKeyValue());
        }
        return pks.toArray();
    }
}
