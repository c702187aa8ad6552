// Stand-in for the host platform's class BpmnJsonConverter, used to run the plug-ins here.
package kd.bos.workflow.bpmn.converter;

import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;

/**
 * Reads a stored process definition (the BPMN JSON kept in t_wf_gebytearray.fcontent) into a model.
 * The stand-in's plain format:
 * <pre>
 * { "elements": [
 *     { "id": "UserTask1", "bizIdentifyKey": "NEED_FCS_CONFIRM_FORM" },
 *     { "id": "StartEvent" } ] }
 * </pre>
 */
public class BpmnJsonConverter {

    public BpmnModel convertToBpmnModel(JsonNode modelNode) {
        BpmnModel model = new BpmnModel();
        for (JsonNode node : modelNode.path("elements")) {
            model.addFlowElement(new FlowElement(text(node, "id"), text(node, "bizIdentifyKey")));
        }
        return model;
    }

    private static String text(JsonNode node, String key) {
        JsonNode v = node.get(key);
        return v == null || v.isNull() ? null : v.asText();
    }
}
