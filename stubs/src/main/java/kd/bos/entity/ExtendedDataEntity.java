// Stand-in for the host platform's class ExtendedDataEntity, used to run the plug-ins here.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

/** A bill handed to a validator. */
public class ExtendedDataEntity {
    /**
     * Only the data entity is kept; unlike the platform's class, this stub gives no bill number or
     * index.
     */
    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
