// Stand-in for the host platform's class BeforeDoOperationEventArgs, used to run the plug-ins here.
package kd.bos.form.events;

/** Before a form operation runs; the source is the operation (a FormOperate). */
public class BeforeDoOperationEventArgs {
    private final Object source;
    private boolean cancel;
    private String cancelMessage;

    public BeforeDoOperationEventArgs(Object source) {
        this.source = source;
    }

    public Object getSource() {
        return source;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
