// Stand-in for the host platform's class AttachmentPanel, used to run the plug-ins here.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The attachment panel of a bill; its data (one map a file) is what the host set. */
public class AttachmentPanel extends Control {
    private List<Map<String, Object>> attachmentData = new ArrayList<>();

    public List<Map<String, Object>> getAttachmentData() {
        return attachmentData;
    }

    /** Host: the files the panel shows. */
    public void setAttachmentData(List<Map<String, Object>> attachmentData) {
        this.attachmentData = attachmentData == null ? new ArrayList<>() : attachmentData;
    }
}
