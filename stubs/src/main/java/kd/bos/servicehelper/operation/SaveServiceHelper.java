// Stand-in for the host platform's class SaveServiceHelper, used to run the plug-ins here.
// New objects (pk 0) get ids from DB.genLongId; copies are stored.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemStore;

public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        return MemStore.save(dataEntities);
    }
}
