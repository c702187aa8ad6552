// Stand-in for the host platform's class AbstractOperate, used to run the plug-ins here.
package kd.bos.form.operate;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

/**
 * An operation invoked on a view. The host (a view, a test) creates it and hands it its context
 * with {@link #setContext}; it is what BeforeDoOperationEventArgs.getSource() gives the plug-ins.
 */
public abstract class AbstractOperate {
    IFormView view;
    String entityId;
    private String operateKey;
    private String type;
    private OperateOption option = OperateOption.create();

    /** The operation's parameters from its metadata; subclasses read what they need. */
    public void initialize(Map<String, Object> params) {
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** The operation's type ("save", "submit", "audit", "donothing"...); the key when none was set. */
    public String getType() {
        return type == null ? operateKey : type;
    }

    public OperateOption getOption() {
        return option;
    }

    // host entry point

    public void setContext(IFormView view, String entityId, String operateKey, String type, OperateOption option) {
        this.view = view;
        this.entityId = entityId;
        this.operateKey = operateKey;
        this.type = type;
        if (option != null) {
            this.option = option;
        }
    }
}
