// Stand-in for the host platform's class AttachmentFieldServiceHelper, used to run the plug-ins here.
package kd.bos.servicehelper.attachment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.mservice.attachment.AttachmentRemoveSource;

/** The attachment field service. The stand-in records batchRemoveAtt calls for the host to read. */
public class AttachmentFieldServiceHelper {

    private static final List<RemoveCall> REMOVE_CALLS = Collections.synchronizedList(new ArrayList<RemoveCall>());

    private AttachmentFieldServiceHelper() {
    }

    public static void batchRemoveAtt(String formId, String tableName, Object[] attachmentIds, Object[] rowPkIds,
                                      AttachmentRemoveSource source, boolean deleteFile) {
        // Only the attachment ids are kept, and formId, tableName, rowPkIds, source and deleteFile
        // are ignored. No attachment is removed in this stub, unlike the platform service, which
        // removes them.
        REMOVE_CALLS.add(new RemoveCall(attachmentIds));
    }

    // ---- host entry points ----

    public static List<RemoveCall> getRemoveCalls() {
        synchronized (REMOVE_CALLS) {
            return new ArrayList<>(REMOVE_CALLS);
        }
    }

    public static void reset() {
        REMOVE_CALLS.clear();
    }

    /** One recorded batchRemoveAtt call: the attachments it removed. */
    public static final class RemoveCall {
        private final Object[] attachmentIds;

        RemoveCall(Object[] attachmentIds) {
            this.attachmentIds = attachmentIds.clone();
        }

        public Object[] getAttachmentIds() {
            return attachmentIds.clone();
        }
    }
}
