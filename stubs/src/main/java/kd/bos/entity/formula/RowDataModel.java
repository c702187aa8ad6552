// Stand-in for the host platform's class RowDataModel, used to run the plug-ins here.
package kd.bos.entity.formula;

import kd.bos.entity.MainEntityType;

/** The entity whose rows a formula reads. */
public class RowDataModel {

    private final String entityName;
    private final MainEntityType entityType;

    public RowDataModel(String entityName, MainEntityType entityType) {
        this.entityName = entityName;
        this.entityType = entityType;
    }

    public String getEntityName() {
        return entityName;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }
}
