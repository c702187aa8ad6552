// Stand-in for the host platform's class WorkflowServiceHelper, used to run the plug-ins here.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.ILocaleString;

/**
 * The workflow service. batchAgreeTaskWithUserId records each call and returns the reply the
 * host set (a JSON text such as {"success":true} or {"success":false,"message":".."}); null when none.
 */
public class WorkflowServiceHelper {

    private static volatile String batchAgreeReply;
    private static final List<AgreeCall> AGREE_CALLS = Collections.synchronizedList(new ArrayList<AgreeCall>());

    private WorkflowServiceHelper() {
    }

    public static String batchAgreeTaskWithUserId(List<Long> taskIds, ILocaleString message, Long userId) {
        // The message and userId are ignored, and no task is agreed in this stub. The platform
        // service agrees the tasks as that user, but here the reply is only whatever the host set.
        AGREE_CALLS.add(new AgreeCall(taskIds));
        return batchAgreeReply;
    }

    // ---- host entry points ----

    public static void setBatchAgreeReply(String reply) {
        batchAgreeReply = reply;
    }

    public static List<AgreeCall> getBatchAgreeCalls() {
        synchronized (AGREE_CALLS) {
            return new ArrayList<>(AGREE_CALLS);
        }
    }

    public static void reset() {
        batchAgreeReply = null;
        AGREE_CALLS.clear();
    }

    /** One recorded batchAgreeTaskWithUserId call: the tasks it agreed. */
    public static final class AgreeCall {
        private final List<Long> taskIds;

        AgreeCall(List<Long> taskIds) {
            this.taskIds = new ArrayList<>(taskIds);
        }

        public List<Long> getTaskIds() {
            return taskIds;
        }
    }
}
