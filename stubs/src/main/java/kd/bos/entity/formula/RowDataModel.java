// Stand-in for the host platform's class RowDataModel, used to run the plug-ins here.
package kd.bos.entity.formula;

import kd.bos.entity.MainEntityType;

/** The entity whose rows a formula reads; the stand-in's formulas read the row they are given. */
public class RowDataModel {

    public RowDataModel(String entityName, MainEntityType entityType) {
    }
}
