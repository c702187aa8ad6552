// Stand-in for the host platform's class AttachmentPanel, used to run the plug-ins here.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The attachment panel of a bill. Plain: a bill's files are served here by AttachmentServiceHelper;
 * the panel itself shows none (an empty list).
 */
public class AttachmentPanel extends Control {
    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>();
    }
}
