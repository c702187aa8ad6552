// Stand-in for the host platform's class QueryServiceHelper, used to run the plug-ins here.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemStore;
import kd.bos.orm.PlainRows;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return PlainRows.query(entityName, selectFields, filters, null, -1);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemStore.select(entityName, filters, null).isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return MemStore.resolve(entityName, pk) != null;
    }
}
