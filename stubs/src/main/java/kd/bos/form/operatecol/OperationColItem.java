// Stand-in for the host platform's class OperationColItem, used to run the plug-ins here.
package kd.bos.form.operatecol;

/** One button of an operation column cell. */
public class OperationColItem {
    private String operationKey;
    private boolean visible = true;
    private boolean locked;

    public OperationColItem() {
    }

    public OperationColItem(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }
}
