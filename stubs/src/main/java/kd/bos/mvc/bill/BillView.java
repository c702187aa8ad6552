// Stand-in for the host platform's class BillView, used to run the plug-ins here.
package kd.bos.mvc.bill;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

/** A bill's (or base data's) edit page; its model holds one bill. */
public class BillView extends FormView {
    public BillView(FormShowParameter formShowParameter, FormDataModel model) {
        super(formShowParameter, model);
    }
}
