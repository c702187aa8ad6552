// Stand-in for the host platform's class FormOperate, used to run the plug-ins here.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

/**
 * An operation of a form. invokeOperation() calls beforeInvokeOperation and then gives the server's
 * result, which here is what the host set (per operation, or for an operation key), else an empty
 * successful result.
 */
public class FormOperate extends AbstractOperate {
    private static final Map<String, OperationResult> HOST_RESULTS = new HashMap<>();

    private OperationResult serverResult;

    public IFormView getView() {
        return getViewInternal();
    }

    public String getEntityId() {
        return getEntityIdInternal();
    }

    protected boolean beforeInvokeOperation(OperationResult result) {
        return true;
    }

    public OperationResult invokeOperation() {
        OperationResult before = new OperationResult();
        if (!beforeInvokeOperation(before)) {
            // stopped before reaching the server: nothing done, nothing to show
            before.setSuccess(false);
            before.setShowMessage(false);
            return before;
        }
        return invokeServer();
    }

    protected OperationResult invokeServer() {
        if (serverResult != null) {
            return serverResult;
        }
        OperationResult hostResult = HOST_RESULTS.get(getOperateKey());
        return hostResult != null ? hostResult : new OperationResult();
    }

    // host entry points

    /** The server result of this operation object. */
    public void setServerResult(OperationResult serverResult) {
        this.serverResult = serverResult;
    }

    /** The server result of every operation with this key (until reset). */
    public static void setHostServerResult(String operateKey, OperationResult result) {
        HOST_RESULTS.put(operateKey, result);
    }

    public static void resetHostServerResults() {
        HOST_RESULTS.clear();
    }
}
