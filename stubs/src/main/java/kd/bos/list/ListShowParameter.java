// Stand-in for the host platform's class ListShowParameter, used to run the plug-ins here.
package kd.bos.list;

import kd.bos.form.FormShowParameter;

/** A list's show parameter: the bill entity listed (billFormId) and the list form (formId). */
public class ListShowParameter extends FormShowParameter {
    private String billFormId;
    private final ListFilterParameter listFilterParameter = new ListFilterParameter();

    public ListShowParameter() {
        setFormId("bos_list");
    }

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** Plain: single or multiple selection is the browser's concern; nothing here reads it. */
    public void setMultiSelect(boolean multiSelect) {
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }
}
