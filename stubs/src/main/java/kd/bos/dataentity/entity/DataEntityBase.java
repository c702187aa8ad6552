// Stand-in for the host platform's class DataEntityBase, used to run the plug-ins here.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public abstract class DataEntityBase {
    private final DataEntityState dataEntityState = new DataEntityState();

    public abstract Object getPkValue();

    public abstract DynamicObjectType getDataEntityType();

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }
}
