// Stand-in for the host platform's class BeforeClosedEvent, used to run the plug-ins here.
package kd.bos.form.events;

/** Before a view closes; a plug-in may cancel the close. */
public class BeforeClosedEvent {
    private final Object source;
    private boolean cancel;

    public BeforeClosedEvent(Object source) {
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
}
