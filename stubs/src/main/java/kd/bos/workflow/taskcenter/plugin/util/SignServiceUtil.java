// Stand-in for the host platform's class SignServiceUtil, used to run the plug-ins here.
package kd.bos.workflow.taskcenter.plugin.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.workflow.taskcenter.plugin.entity.SignInfoForBatch;

/**
 * Collects the sign information of a batch approval view. The tasks are the view's "taskids"
 * custom param (comma-separated ids, as the task center passes them); the stand-in has no
 * signatures, so none of them needs one.
 */
public class SignServiceUtil {

    private SignServiceUtil() {
    }

    public static SignInfoForBatch collectionData(IFormView view) {
        List<Long> noSign = new ArrayList<>();
        Object taskIds = view.getFormShowParameter().getCustomParam("taskids");
        if (taskIds != null) {
            for (String part : String.valueOf(taskIds).split(",")) {
                String s = part.trim();
                if (!s.isEmpty()) {
                    noSign.add(Long.valueOf(s));
                }
            }
        }
        return new SignInfoForBatch(noSign);
    }
}
