/*
 * Builds the localized warning texts shown at each step of confirming a suspected duplicate bill,
 * plus two data helpers. Each text getter joins resource strings with newline separators.
 * fillEntryOfHistory appends one entry row per bill, stamped with the current org and the "fcs"
 * app's "landapproval" parameter. getRealSuspectDatas widens a set of bill ids to every related
 * landing-type fcs_suspectbill record using three queries. The class holds no state.
 */
package kd.bos.ext.tmc.utils.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SuspectConfirmHelper {
	/**
	 * Warning shown while a user is handling a suspected duplicate.
	 */
	public static String getConfirmWarnTips() {
		StringBuilder warnTips = new StringBuilder(); 
		warnTips.append(ResManager.loadKDString("高风险警告：", "SuspectConfirmHelper_0", "bos-ext-tmc"));
		warnTips.append("\n")
				.append(ResManager.loadKDString("您正在处理疑似重复业务，请仔细核对收付款信息，确认是否属于重复业务。", "SuspectConfirmHelper_1", "bos-ext-tmc"))
				.append("\n")
				.append(ResManager.loadKDString("错误确认可能会导致重复支付，造成公司经济损失。请确保您已充分核对业务信息并获取必要的依据。", "SuspectConfirmHelper_2", "bos-ext-tmc"));
		return warnTips.toString();
	}
	
	/**
	 * Warning shown before a confirmation is submitted; it shares its body lines with
	 * getSignWarnTips and differs only in the heading.
	 */
	public static String getBeforSubmitWarnTips() {
		StringBuilder warnTips = new StringBuilder(); 
		warnTips.append(ResManager.loadKDString("高风险提示：", "SuspectConfirmHelper_3", "bos-ext-tmc"));
		warnTips.append("\n")
				.append(ResManager.loadKDString("您即将提交疑似重复业务的确认申请。请确保所确认的信息准确无误。", "SuspectConfirmHelper_4", "bos-ext-tmc"))
				.append("\n")
				.append(ResManager.loadKDString("请注意，错误确认可能会导致重复支付，造成公司经济损失。请再次核对收付款信息！", "SuspectConfirmHelper_5", "bos-ext-tmc"));
		return warnTips.toString();
	}
	
	public static String getSignWarnTips(){
		StringBuilder warnTips = new StringBuilder();
		warnTips.append(ResManager.loadKDString("高风险提示-请再次确认：", "SuspectConfirmHelper_8", "bos-ext-tmc"));
		warnTips.append("\n")
				.append(ResManager.loadKDString("您即将提交疑似重复业务的确认申请。请确保所确认的信息准确无误。", "SuspectConfirmHelper_4", "bos-ext-tmc"))
				.append("\n")
				.append(ResManager.loadKDString("请注意，错误确认可能会导致重复支付，造成公司经济损失。请再次核对收付款信息！", "SuspectConfirmHelper_5", "bos-ext-tmc"));
		return warnTips.toString();
	}

	/**
	 * Warning shown to an approver reviewing a confirmation request.
	 */
	public static String getKnowWarnTips(){
		StringBuilder warnTips = new StringBuilder();
		warnTips.append(ResManager.loadKDString("高风险提示：", "SuspectConfirmHelper_3", "bos-ext-tmc"))
				.append("\n")
				.append(ResManager.loadKDString("您正在审批疑似重复业务的确认申请。审批不当会导致重复支付，造成公司经济损失。", "SuspectConfirmHelper_9", "bos-ext-tmc"))
				.append("\n")
				.append(ResManager.loadKDString("请仔细审核该笔业务与已有业务的重复信息，确保符合公司安全策略和业务要求。", "SuspectConfirmHelper_10", "bos-ext-tmc"));
		return warnTips.toString();
	}

	public static String getAuditShortWarnTips(){
		StringBuilder warnTips = new StringBuilder();
		warnTips.append(ResManager.loadKDString("您的审批操作具有最终决定权。", "SuspectConfirmHelper_11", "bos-ext-tmc"));
		return warnTips.toString();
	}
	
	/**
	 * Every id in billIdSet must have a non-empty list in bizBillMap, because the row's bill
	 * number is taken from that list's first object.
	 */
	public static void fillEntryOfHistory(DynamicObjectCollection bizCardEntry,Set<Long> billIdSet,Map<Long,List<DynamicObject>> bizBillMap,Set<Long> existConfirmBillBizBillIds) {
		long currentOrgId = RequestContext.get().getOrgId();
		AppParam param = new AppParam();
		String appId = AppMetadataCache.getAppInfo("fcs").getId();
		param.setAppId(appId);
		param.setOrgId(currentOrgId);
		param.setViewType("08");
		Object value = SystemParamServiceHelper.loadAppParameterFromCache(param, "landapproval");
		// An unset "landapproval" parameter is treated as false, meaning no audit is needed.
		boolean needAudit = (value == null) ? false : (boolean)value;
		for(Long billId : billIdSet) {
			DynamicObject row = bizCardEntry.addNew();
			row.set("bizbillno",bizBillMap.get(billId).get(0).getString("billno"));
			row.set("bizbillid",billId);
			row.set("orgid", currentOrgId);
			row.set("needaudit",needAudit);
			// Flags bills that already have a confirmation bill in progress, as found by the
			// caller.
			row.set("existauditingbill", existConfirmBillBizBillIds.contains(billId));
		}
		
	}
	
	/**
	 * Three queries. First, find unconfirmed landing records of the given bills and collect the
	 * bill ids their entries name as suspects. Second, add the input bills to those ids and find
	 * every landing record whose entry names any of them. Third, load the union of both record-id
	 * sets with the caller's fields. For example, if bill A's unconfirmed record R1 names bill B,
	 * and bill C's record R2 names B, the result is R1 and R2.
	 */
	public static DynamicObjectCollection getRealSuspectDatas(String billentity,Set<Long> billIdSet,String selectFields) {
		QFilter landingFilter = new QFilter("ctrltype", "=", "landing").and("billentity", "=", billentity);
		QFilter unconfirmedFilter = new QFilter("billid", "in", billIdSet).and("confirm", "=", "0");
		DynamicObjectCollection unconfirmedBills = QueryServiceHelper.query("fcs_suspectbill", "id,suspectentry.suspectbillid suspectbillid", new QFilter[] { landingFilter,unconfirmedFilter});
		// The query returns one row per suspect entry, so collecting into a set removes the
		// repeated ids.
		Set<Long> suspectBillIds = unconfirmedBills.stream().map(s -> s.getLong("suspectbillid")).collect(Collectors.toSet());
		suspectBillIds.addAll(billIdSet);
		QFilter namedAsSuspectFilter = new QFilter("suspectentry.suspectbillid", "in", suspectBillIds);
		DynamicObjectCollection namedAsSuspectBills = QueryServiceHelper.query("fcs_suspectbill", "id", new QFilter[] { landingFilter,namedAsSuspectFilter});
		Set<Long> ids = unconfirmedBills.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
		Set<Long> namedAsSuspectIds = namedAsSuspectBills.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
		ids.addAll(namedAsSuspectIds);
		QFilter idFilter = new QFilter("id", "in", ids);
		// The landing filter is not repeated here because every id already came from
		// landing-filtered queries.
		return QueryServiceHelper.query("fcs_suspectbill", selectFields, new QFilter[] { idFilter});
	}
}
