// Stand-in for the host platform's class ExtendedDataEntity, used to run the plug-ins here.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** A bill handed to a validator, with its place in the operation's bill array. */
public class ExtendedDataEntity {
    private final DynamicObject dataEntity;
    private final int dataEntityIndex;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }
}
