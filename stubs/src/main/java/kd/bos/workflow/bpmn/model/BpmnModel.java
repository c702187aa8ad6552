// Stand-in for the host platform's class BpmnModel, used to run the plug-ins here.
package kd.bos.workflow.bpmn.model;

import java.util.HashMap;
import java.util.Map;

/** A process model: its flow elements by id. */
public class BpmnModel {

    private final Map<String, FlowElement> elements = new HashMap<>();

    public void addFlowElement(FlowElement element) {
        elements.put(element.getId(), element);
    }

    /** The element of that id, or null. */
    public FlowElement getFlowElement(String id) {
        return elements.get(id);
    }
}
