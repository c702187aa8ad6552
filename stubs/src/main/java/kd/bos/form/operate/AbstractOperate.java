// Stand-in for the host platform's class AbstractOperate, used to run the plug-ins here.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

/**
 * An operation invoked on a view. The host (a view, a test) creates it and hands it its context
 * with {@link #setContext}; it is what BeforeDoOperationEventArgs.getSource() gives the plug-ins.
 */
public abstract class AbstractOperate {
    private IFormView view;
    private String entityId;
    private String operateKey;
    private String type;
    private OperateOption option = OperateOption.create();
    private Map<String, Object> parameters = new HashMap<>();

    public void initialize(Map<String, Object> params) {
        this.parameters = params == null ? new HashMap<>() : params;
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

    protected IFormView getViewInternal() {
        return view;
    }

    protected String getEntityIdInternal() {
        return entityId;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    // host entry points

    public AbstractOperate setContext(IFormView view, String entityId, String operateKey, String type,
            OperateOption option) {
        this.view = view;
        this.entityId = entityId;
        this.operateKey = operateKey;
        if (type != null) {
            this.type = type;
        }
        if (option != null) {
            this.option = option;
        }
        return this;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
