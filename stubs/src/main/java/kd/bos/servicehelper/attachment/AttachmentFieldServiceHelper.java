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
        REMOVE_CALLS.add(new RemoveCall(formId, tableName, attachmentIds, rowPkIds, source, deleteFile));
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

    /** One recorded batchRemoveAtt call. */
    public static final class RemoveCall {
        private final String formId;
        private final String tableName;
        private final Object[] attachmentIds;
        private final Object[] rowPkIds;
        private final AttachmentRemoveSource source;
        private final boolean deleteFile;

        RemoveCall(String formId, String tableName, Object[] attachmentIds, Object[] rowPkIds,
                   AttachmentRemoveSource source, boolean deleteFile) {
            this.formId = formId;
            this.tableName = tableName;
            this.attachmentIds = attachmentIds == null ? new Object[0] : attachmentIds.clone();
            this.rowPkIds = rowPkIds == null ? new Object[0] : rowPkIds.clone();
            this.source = source;
            this.deleteFile = deleteFile;
        }

        public String getFormId() {
            return formId;
        }

        public String getTableName() {
            return tableName;
        }

        public Object[] getAttachmentIds() {
            return attachmentIds.clone();
        }

        public Object[] getRowPkIds() {
            return rowPkIds.clone();
        }

        public AttachmentRemoveSource getSource() {
            return source;
        }

        public boolean isDeleteFile() {
            return deleteFile;
        }
    }
}
