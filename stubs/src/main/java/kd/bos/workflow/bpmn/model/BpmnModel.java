// Stand-in for the host platform's class BpmnModel, used to run the plug-ins here.
package kd.bos.workflow.bpmn.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A process model: its flow elements by id. */
public class BpmnModel {

    private String processId;
    private final Map<String, FlowElement> elements = new LinkedHashMap<>();

    public String getProcessId() {
        return processId;
    }

    public void setProcessId(String processId) {
        this.processId = processId;
    }

    public void addFlowElement(FlowElement element) {
        elements.put(element.getId(), element);
    }

    /** The element of that id, or null. */
    public FlowElement getFlowElement(String id) {
        return id == null ? null : elements.get(id);
    }

    public List<FlowElement> getFlowElements() {
        return new ArrayList<>(elements.values());
    }
}
