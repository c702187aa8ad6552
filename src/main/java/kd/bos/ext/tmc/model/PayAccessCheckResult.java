/*
 * One-field bean for a bill's pay-access verdict; whether the bill is blocked rests only on the
 * checkResult string.
 */
package kd.bos.ext.tmc.model;

import java.io.Serializable;

/**
 * 支付节点校验结果
 * <br>Parsed from the JSON the fcs pay-access service returns per bill.
 */
public class PayAccessCheckResult implements Serializable {

	private static final long serialVersionUID = -3316281546357465728L;

	/**
	 * 校验结果：空、no_repeat、pass表示不拦截，其余为提示信息
	 */
	private String checkResult;

	public String getCheckResult() {
		return checkResult;
	}

	public void setCheckResult(String checkResult) {
		this.checkResult = checkResult;
	}
}
