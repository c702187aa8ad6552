// Stand-in for the host platform's class FlowElement, used to run the plug-ins here.
package kd.bos.workflow.bpmn.model;

/** A node of a process: its id (the task definition key), type, name and business identifier key. */
public class FlowElement {

    private String id;
    private String type;
    private String name;
    private String bizIdentifyKey;

    public FlowElement() {
    }

    public FlowElement(String id, String type, String name, String bizIdentifyKey) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.bizIdentifyKey = bizIdentifyKey;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBizIdentifyKey() {
        return bizIdentifyKey;
    }

    public void setBizIdentifyKey(String bizIdentifyKey) {
        this.bizIdentifyKey = bizIdentifyKey;
    }
}
