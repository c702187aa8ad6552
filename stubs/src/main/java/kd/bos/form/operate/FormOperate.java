// Stand-in for the host platform's class FormOperate, used to run the plug-ins here.
package kd.bos.form.operate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

/**
 * An operation of a form. invokeOperation() calls beforeInvokeOperation and then gives the server's
 * result, which here is what the host set for the operation key, else an empty successful result.
 */
public class FormOperate extends AbstractOperate {
    private static final Map<String, OperationResult> HOST_RESULTS = new HashMap<>();

    public IFormView getView() {
        return view;
    }

    public String getEntityId() {
        return entityId;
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
        OperationResult hostResult = HOST_RESULTS.get(getOperateKey());
        return hostResult != null ? hostResult : new OperationResult();
    }

    // host entry points

    /** The server result of every operation with this key (until reset). */
    public static void setHostServerResult(String operateKey, OperationResult result) {
        HOST_RESULTS.put(operateKey, result);
    }

    public static void resetHostServerResults() {
        HOST_RESULTS.clear();
    }
}
