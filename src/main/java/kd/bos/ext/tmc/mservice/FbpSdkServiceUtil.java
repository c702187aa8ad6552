/*
 * Adapts parameter objects to positional calls on two fbp services: each method unpacks its
 * parameter's getters into an Object array and casts the returned list.
 */
package kd.bos.ext.tmc.mservice;

import java.util.List;

import kd.bos.ext.tmc.model.mservice.BalaceModelBeanListParam;
import kd.bos.ext.tmc.model.mservice.BalanceModelBean;
import kd.bos.ext.tmc.model.mservice.CompareResult;
import kd.bos.ext.tmc.model.mservice.CompareServiceParam;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public class FbpSdkServiceUtil {

	/**
	 * 余额查询展示余额
	 */
	public static List<BalanceModelBean> getBalaceModelBeanList(BalaceModelBeanListParam balanceModelBeanListParam) {
		// Argument order is bill id, account id, currency id; the remote method binds by position,
		// so reordering these getters changes their meaning. A null parameter object throws
		// NullPointerException here.
		return (List<BalanceModelBean>) DispatchServiceHelper.invokeBizService("tmc", "fbp", "balanceModelService",
				"getBalaceModelBeanList",
				new Object[] { balanceModelBeanListParam.getBillid(), balanceModelBeanListParam.getAccountId(),
						balanceModelBeanListParam.getCurrencyId() });
	}

	/**
	 * 通用核对接口
	 */
	public static List<CompareResult> compare(CompareServiceParam compareServiceParam) {
		// Source and target ids come first, then source and target entity types, then the org
		// property, matching the remote method's positional signature.
		return (List<CompareResult>) DispatchServiceHelper.invokeBizService("tmc", "fbp",
				"compareApiServiceImpl", "compare",
				new Object[] { compareServiceParam.getSrcIdList(), compareServiceParam.getTarIdList(),
						compareServiceParam.getSrcEntityType(), compareServiceParam.getTarEntityType(),
						compareServiceParam.getOrgProp() });
	}

}
