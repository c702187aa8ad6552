// Stand-in for the host platform's class BpmnJsonConverter, used to run the plug-ins here.
package kd.bos.workflow.bpmn.converter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;

import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;

/**
 * Reads a stored process definition (the BPMN JSON kept in t_wf_gebytearray.fcontent) into a model.
 * The stand-in's plain format:
 * <pre>
 * { "processId": "proc_1",                      // optional
 *   "elements": [
 *     { "id": "UserTask1", "type": "UserTask", "name": "Approve",
 *       "bizIdentifyKey": "NEED_FCS_CONFIRM_FORM" },
 *     { "id": "StartEvent", "type": "StartEvent" } ] }
 * </pre>
 * Each element needs an "id"; the other keys are optional. An element may also keep its
 * attributes under "properties" ({"id": .., "properties": {"bizIdentifyKey": ..}}), and
 * "childShapes" is read as another name for "elements". Elements nested in an element's own
 * "elements"/"childShapes" (sub-processes) are read too. A document that is not such an object
 * throws IllegalArgumentException.
 */
public class BpmnJsonConverter {

    public BpmnModel convertToBpmnModel(JsonNode modelNode) {
        if (modelNode == null) {
            throw new IllegalArgumentException("BPMN JSON is null.");
        }
        return convertToBpmnModel(modelNode.toString());
    }

    public BpmnModel convertToBpmnModel(String json) {
        Object parsed;
        try {
            parsed = JSON.parse(json);
        } catch (RuntimeException e) {
            throw new IllegalArgumentException("BPMN JSON cannot be read: " + e.getMessage(), e);
        }
        if (!(parsed instanceof JSONObject)) {
            throw new IllegalArgumentException("BPMN JSON is not an object.");
        }
        JSONObject root = (JSONObject) parsed;
        BpmnModel model = new BpmnModel();
        model.setProcessId(root.getString("processId"));
        readElements(root, model);
        return model;
    }

    private void readElements(JSONObject holder, BpmnModel model) {
        JSONArray list = holder.getJSONArray("elements");
        if (list == null) {
            list = holder.getJSONArray("childShapes");
        }
        if (list == null) {
            return;
        }
        for (Object o : list) {
            if (!(o instanceof JSONObject)) {
                continue;
            }
            JSONObject node = (JSONObject) o;
            JSONObject props = node.getJSONObject("properties");
            String id = first(node, props, "id");
            if (id == null) {
                id = node.getString("resourceId");
            }
            if (id == null) {
                throw new IllegalArgumentException("a BPMN element has no id: " + node);
            }
            model.addFlowElement(new FlowElement(id, first(node, props, "type"), first(node, props, "name"),
                    first(node, props, "bizIdentifyKey")));
            readElements(node, model);
        }
    }

    private static String first(JSONObject node, JSONObject props, String key) {
        String v = node.getString(key);
        if (v == null && props != null) {
            v = props.getString(key);
        }
        return v;
    }
}
