/*
 * Serializable request for balance calculation that carries a list of BizBalanceModelBean business
 * bill entries, null until set.
 */
package kd.bos.ext.tmc.model.mservice;

import java.io.Serializable;
import java.util.List;

/**
 * 余额计算请求参数
 */
public class ModelRequestBean implements Serializable {

	// 业务单据信息
	private List<BizBalanceModelBean> bizBeans;

	public List<BizBalanceModelBean> getBizBeans() {
		return bizBeans;
	}

	public void setBizBeans(List<BizBalanceModelBean> bizBeans) {
		this.bizBeans = bizBeans;
	}
}
