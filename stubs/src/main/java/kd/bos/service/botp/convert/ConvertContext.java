// Stand-in for the host platform's class ConvertContext, used to run the plug-ins here.
package kd.bos.service.botp.convert;

import kd.bos.entity.BillEntityType;

/** A conversion's context; here only the source bill type. */
public class ConvertContext {

    private BillEntityType sourceMainType;

    public BillEntityType getSourceMainType() {
        return sourceMainType;
    }

    public void setSourceMainType(BillEntityType sourceMainType) {
        this.sourceMainType = sourceMainType;
    }
}
