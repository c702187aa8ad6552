// Stand-in for the host platform's class BeforeSubmitCustomEventArgsClosedCallBack, used to run the plug-ins here.
package kd.bos.workflow.taskcenter.plugin.validate;

/**
 * Fired again by a plug-in after its confirm form closed, to resume a submit it had cancelled.
 * It is a BeforeSubmitCustomEventArgs, so the plug-ins see it in their BeforeSubmit branch;
 * isDoSubmitTask() tells the approval page to submit the task now.
 */
public class BeforeSubmitCustomEventArgsClosedCallBack extends BeforeSubmitCustomEventArgs {

    private boolean doSubmitTask;

    public BeforeSubmitCustomEventArgsClosedCallBack(Object source, String key, String eventName, String eventArgs) {
        super(source, key, eventName, eventArgs);
    }

    public boolean isDoSubmitTask() {
        return doSubmitTask;
    }

    public void setDoSubmitTask(boolean doSubmitTask) {
        this.doSubmitTask = doSubmitTask;
    }
}
