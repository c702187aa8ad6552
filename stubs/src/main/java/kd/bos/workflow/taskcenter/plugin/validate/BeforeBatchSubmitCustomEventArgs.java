// Stand-in for the host platform's class BeforeBatchSubmitCustomEventArgs, used to run the plug-ins here.
package kd.bos.workflow.taskcenter.plugin.validate;

import kd.bos.form.events.CustomEventArgs;

/**
 * Fired at the batch approval page's plug-ins before its tasks (the view's "taskids" custom
 * param) are submitted. A plug-in stops the submit with setCancel(true).
 */
public class BeforeBatchSubmitCustomEventArgs extends CustomEventArgs {

    private boolean cancel;

    public BeforeBatchSubmitCustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        super(source, key, eventName, eventArgs);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
