// Stand-in for the host platform's class ClosedCallBackEvent, used to run the plug-ins here.
package kd.bos.form.events;

import kd.bos.form.IFormView;

/** A shown form closed; the view is its opener, the return data what the form returned to it. */
public class ClosedCallBackEvent {
    private final IFormView view;
    private final String actionId;
    private final Object returnData;

    public ClosedCallBackEvent(IFormView view, String actionId, Object returnData) {
        this.view = view;
        this.actionId = actionId;
        this.returnData = returnData;
    }

    public IFormView getView() {
        return view;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getReturnData() {
        return returnData;
    }
}
