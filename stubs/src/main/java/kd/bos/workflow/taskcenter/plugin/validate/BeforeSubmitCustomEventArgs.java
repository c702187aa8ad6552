// Stand-in for the host platform's class BeforeSubmitCustomEventArgs, used to run the plug-ins here.
package kd.bos.workflow.taskcenter.plugin.validate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.form.events.CustomEventArgs;

/**
 * Fired at the approval page's plug-ins before a single task is submitted. The submit params
 * carry e.g. "auditType" (WFAuditResultTypeEnum value). A plug-in stops the submit with setCancel(true).
 */
public class BeforeSubmitCustomEventArgs extends CustomEventArgs {

    private boolean cancel;
    private final Map<String, Object> submitParams = new HashMap<>();

    public BeforeSubmitCustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        super(source, key, eventName, eventArgs);
    }

    public BeforeSubmitCustomEventArgs(Object source, String key, String eventName, String eventArgs,
                                       Map<String, Object> submitParams) {
        super(source, key, eventName, eventArgs);
        if (submitParams != null) {
            this.submitParams.putAll(submitParams);
        }
    }

    public Map<String, Object> getSubmitParams() {
        return submitParams;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
