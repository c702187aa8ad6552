// Stand-in for the host platform's interface IListView, used to run the plug-ins here.
package kd.bos.list;

import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();
}
