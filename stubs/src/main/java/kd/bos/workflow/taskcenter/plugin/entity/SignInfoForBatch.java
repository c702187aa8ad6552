// Stand-in for the host platform's class SignInfoForBatch, used to run the plug-ins here.
package kd.bos.workflow.taskcenter.plugin.entity;

import java.util.ArrayList;
import java.util.List;

/** The tasks of a batch approval: those that need a signature and those that do not. */
public class SignInfoForBatch {

    private List<Long> signTaskIds = new ArrayList<>();
    private List<Long> noSignTaskIds = new ArrayList<>();

    public SignInfoForBatch() {
    }

    public SignInfoForBatch(List<Long> signTaskIds, List<Long> noSignTaskIds) {
        setSignTaskIds(signTaskIds);
        setNoSignTaskIds(noSignTaskIds);
    }

    public List<Long> getSignTaskIds() {
        return signTaskIds;
    }

    public void setSignTaskIds(List<Long> signTaskIds) {
        this.signTaskIds = signTaskIds == null ? new ArrayList<Long>() : new ArrayList<>(signTaskIds);
    }

    public List<Long> getNoSignTaskIds() {
        return noSignTaskIds;
    }

    public void setNoSignTaskIds(List<Long> noSignTaskIds) {
        this.noSignTaskIds = noSignTaskIds == null ? new ArrayList<Long>() : new ArrayList<>(noSignTaskIds);
    }
}
