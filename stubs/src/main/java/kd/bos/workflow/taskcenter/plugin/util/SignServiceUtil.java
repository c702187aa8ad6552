// Stand-in for the host platform's class SignServiceUtil, used to run the plug-ins here.
package kd.bos.workflow.taskcenter.plugin.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.workflow.taskcenter.plugin.entity.SignInfoForBatch;

/**
 * Collects the sign information of a batch approval view. The tasks are the view's "taskids"
 * custom param (comma-separated ids, as the task center passes them); a task the host marked with
 * {@link #setSignRequired(Long...)} needs a signature, every other one does not. The host may
 * instead set the whole answer with {@link #setResult(SignInfoForBatch)}.
 */
public class SignServiceUtil {

    private static volatile SignInfoForBatch result;
    private static final Set<Long> SIGN_REQUIRED = Collections.synchronizedSet(new HashSet<Long>());

    private SignServiceUtil() {
    }

    public static SignInfoForBatch collectionData(IFormView view) {
        if (result != null) {
            return new SignInfoForBatch(result.getSignTaskIds(), result.getNoSignTaskIds());
        }
        List<Long> sign = new ArrayList<>();
        List<Long> noSign = new ArrayList<>();
        Object taskIds = view == null || view.getFormShowParameter() == null ? null
                : view.getFormShowParameter().getCustomParam("taskids");
        if (taskIds != null) {
            for (String part : String.valueOf(taskIds).split(",")) {
                String s = part.trim();
                if (s.isEmpty()) {
                    continue;
                }
                Long id = Long.valueOf(s);
                if (SIGN_REQUIRED.contains(id)) {
                    sign.add(id);
                } else {
                    noSign.add(id);
                }
            }
        }
        return new SignInfoForBatch(sign, noSign);
    }

    // ---- host entry points ----

    public static void setResult(SignInfoForBatch info) {
        result = info;
    }

    public static void setSignRequired(Long... taskIds) {
        Collections.addAll(SIGN_REQUIRED, taskIds);
    }

    public static void reset() {
        result = null;
        SIGN_REQUIRED.clear();
    }
}
