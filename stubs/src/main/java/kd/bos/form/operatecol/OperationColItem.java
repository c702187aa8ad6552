// Stand-in for the host platform's class OperationColItem, used to run the plug-ins here.
package kd.bos.form.operatecol;

/** One button of an operation column cell. */
public class OperationColItem {
    private final String operationKey;
    private boolean visible = true;

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Plain: the browser draws the lock; nothing here reads it. */
    public void setLocked(boolean locked) {
    }
}
