// Stand-in for the host platform's class ListView, used to run the plug-ins here.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormDataModel;
import kd.bos.mvc.form.FormView;

/**
 * A list page: its entity is the listed bill (billFormId); its model is over the list form (formId).
 * refresh is recorded (getRefreshCount).
 */
public class ListView extends FormView implements IListView {
    private int refreshCount;

    public ListView(FormShowParameter formShowParameter, FormDataModel model) {
        super(formShowParameter, model);
    }

    @Override
    public String getBillFormId() {
        FormShowParameter p = getFormShowParameter();
        return p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : null;
    }

    @Override
    public String getEntityId() {
        String billFormId = getBillFormId();
        return billFormId != null ? billFormId : super.getEntityId();
    }

    /**
     * Only counts the call in this stub, which is what getRefreshCount reports; the platform's
     * list view reloads its rows when it is refreshed.
     */
    public void refresh() {
        refreshCount++;
    }

    public int getRefreshCount() {
        return refreshCount;
    }

    @Override
    protected String controlType(String key) {
        String type = super.controlType(key);
        if ("Control".equals(type) && "billlistap".equals(key)) {
            return "BillList";
        }
        return type;
    }
}
