// Stand-in for the host platform's class ConfirmCallBackListener, used to run the plug-ins here.
package kd.bos.form;

/** The callback id and the object (a plug-in or an operation) whose confirmCallBack hears the answer. */
public class ConfirmCallBackListener {
    private final String callBackId;
    private final Object handler;

    public ConfirmCallBackListener(String callBackId, Object handler) {
        this.callBackId = callBackId;
        this.handler = handler;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public Object getHandler() {
        return handler;
    }
}
