/*
 * Records which business-rule checks an operation has already done. Only the suspected-repeat
 * check is tracked, and needCheckSuspectRepeat is true only while its flag is 0, so both 1
 * (checked) and -1 (cancelled) skip the check.
 */
package kd.bos.ext.tmc.bizrule.entity;

import java.io.Serializable;

/**
 * 操作业务规则执行状态
 * <br>Travels as JSON in the operation option variable "opBizRuleExecStatus", so a rerun of the
 * operation knows which checks already ran.
 */
public class OpBizRuleExecStatus implements Serializable {

    private static final long serialVersionUID = 2047335112394085522L;

    /**
     * 疑似重复检查状态：0 未检查，1 已检查，-1 已取消（等待确认）
     */
    private int suspectRepeatCheck = 0;

    public int getSuspectRepeatCheck() {
        return suspectRepeatCheck;
    }

    public void setSuspectRepeatCheck(int suspectRepeatCheck) {
        this.suspectRepeatCheck = suspectRepeatCheck;
    }

    /**
     * 是否需要检查疑似重复：尚未检查时需要
     */
    public boolean needCheckSuspectRepeat() {
        return suspectRepeatCheck == 0;
    }
}
