// Stand-in for the host platform's class ORM, used to run the plug-ins here.
package kd.bos.orm;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.MemDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.orm.query.QFilter;

public class ORM {

    public static ORM create() {
        return new ORM();
    }

    /**
     * algoKey is ignored in this stub, and the rows come from the in-memory store through
     * PlainRows rather than from a database query.
     */
    public DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters) {
        List<String[]> cols = PlainRows.columns(selectFields);
        String[] names = new String[cols.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = cols.get(i)[1];
        }
        List<Object[]> data = new ArrayList<>();
        for (DynamicObject row : PlainRows.query(entityName, selectFields, filters, null, -1)) {
            Object[] values = new Object[names.length];
            for (int i = 0; i < names.length; i++) {
                values[i] = row.get(names[i]);
            }
            data.add(values);
        }
        return new MemDataSet(names, data);
    }

    public DynamicObjectCollection toPlainDynamicObjectCollection(DataSet dataSet) {
        // This stub accepts only its own MemDataSet and throws ClassCastException for any other
        // DataSet, unlike the platform's version.
        String[] names = ((MemDataSet) dataSet).getFieldNames();
        DynamicObjectType type = new DynamicObjectType("PlainObject");
        for (String name : names) {
            type.registerSimpleProperty(new DynamicSimpleProperty(name, Object.class, null));
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type, null);
        while (dataSet.hasNext()) {
            Row r = dataSet.next();
            DynamicObject row = new DynamicObject(type);
            for (int i = 0; i < names.length; i++) {
                row.setRaw(names[i], r.get(i));
            }
            rows.add(row);
        }
        return rows;
    }
}
