// Stand-in for the host platform's class DeleteServiceHelper, used to run the plug-ins here.
package kd.bos.servicehelper.operation;

import kd.bos.orm.MemStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        return MemStore.delete(entityName, filters);
    }
}
