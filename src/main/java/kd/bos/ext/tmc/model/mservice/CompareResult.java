/*
 * Serializable result of a duplicate comparison: the target and source bill id sets that matched,
 * the primary key of the duplicate rule that hit, and whether that rule allows one-to-many
 * results. toString prints all four fields for logging.
 */
package kd.bos.ext.tmc.model.mservice;

import java.io.Serializable;
import java.util.Set;

import kd.sdk.annotation.SdkDeprecated;

/**
 * 记录比较结果的封装对象
 * <br>tarIdSet:目标单据ID集合
 * <br>srcIdSet:源单ID集合
 */
public class CompareResult implements Serializable {

	// 目标单据ID集合
	private Set<Object> tarIdSet;
	// 源单ID集合
	private Set<Object> srcIdSet;
	// 命中重复规则主键
	private Object ruleId;
	// 规则是否支持一对多模式
	private boolean multiRes;

	public CompareResult() {
	}

	public CompareResult(Set<Object> tarIdSet, Set<Object> srcIdSet) {
		this.tarIdSet = tarIdSet;
		this.srcIdSet = srcIdSet;
	}

	/**
	 * The other two constructors leave multiRes false, and ruleId is filled only through
	 * setRuleId.
	 */
	public CompareResult(Set<Object> tarIdSet, Set<Object> srcIdSet, boolean multiRes) {
		this.tarIdSet = tarIdSet;
		this.srcIdSet = srcIdSet;
		this.multiRes = multiRes;
	}

	@SdkDeprecated
	public Set<Object> getTarIdSet() {
		return tarIdSet;
	}

	public void setTarIdSet(Set<Object> tarIdSet) {
		this.tarIdSet = tarIdSet;
	}

	@SdkDeprecated
	public Set<Object> getSrcIdSet() {
		return srcIdSet;
	}

	public void setSrcIdSet(Set<Object> srcIdSet) {
		this.srcIdSet = srcIdSet;
	}

	public Object getRuleId() {
		return ruleId;
	}

	public void setRuleId(Object ruleId) {
		this.ruleId = ruleId;
	}

	public boolean isMultiRes() {
		return multiRes;
	}

	public void setMultiRes(boolean multiRes) {
		this.multiRes = multiRes;
	}

	@Override
	public String toString() {
		// Each set is printed with its own toString, so a null set shows as "null".
		return "CompareResult{" +
				"tarIdSet=" + tarIdSet +
				", srcIdSet=" + srcIdSet +
				", ruleId=" + ruleId +
				", multiRes=" + multiRes +
				'}';
	}
}
