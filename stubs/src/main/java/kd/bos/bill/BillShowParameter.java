// Stand-in for the host platform's class BillShowParameter, used to run the plug-ins here.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

/** A bill's show parameter; with a pk the host opens the stored bill instead of a new one. */
public class BillShowParameter extends FormShowParameter {
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }
}
