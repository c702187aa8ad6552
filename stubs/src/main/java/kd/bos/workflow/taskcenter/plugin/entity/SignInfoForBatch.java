// Stand-in for the host platform's class SignInfoForBatch, used to run the plug-ins here.
package kd.bos.workflow.taskcenter.plugin.entity;

import java.util.List;

/** The tasks of a batch approval that need no signature. */
public class SignInfoForBatch {

    private final List<Long> noSignTaskIds;

    public SignInfoForBatch(List<Long> noSignTaskIds) {
        this.noSignTaskIds = noSignTaskIds;
    }

    public List<Long> getNoSignTaskIds() {
        return noSignTaskIds;
    }
}
