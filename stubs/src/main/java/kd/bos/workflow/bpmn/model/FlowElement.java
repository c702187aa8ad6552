// Stand-in for the host platform's class FlowElement, used to run the plug-ins here.
package kd.bos.workflow.bpmn.model;

/** A node of a process: its id (the task definition key) and business identifier key. */
public class FlowElement {

    private final String id;
    private final String bizIdentifyKey;

    public FlowElement(String id, String bizIdentifyKey) {
        this.id = id;
        this.bizIdentifyKey = bizIdentifyKey;
    }

    public String getId() {
        return id;
    }

    public String getBizIdentifyKey() {
        return bizIdentifyKey;
    }
}
