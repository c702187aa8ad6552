// Stand-in for the host platform's class AttachmentPanel, used to run the plug-ins here.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The attachment panel of a bill. A bill's saved files are served by AttachmentServiceHelper; the
 * panel holds the files the user uploaded into it on this page (upload, played by the host), as
 * attachment maps (name, size, uid, url, ...), and answers copies of them.
 */
public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachmentData = new ArrayList<>();

    /** Host entry point: the user uploads a file into the panel. */
    public void upload(Map<String, Object> attachment) {
        attachmentData.add(new HashMap<>(attachment));
    }

    public List<Map<String, Object>> getAttachmentData() {
        List<Map<String, Object>> copies = new ArrayList<>();
        for (Map<String, Object> attachment : attachmentData) {
            copies.add(new HashMap<>(attachment));
        }
        return copies;
    }
}
