/*
 * Calls three methods of the cff AnalyseReportQuerySDKService with a JSON round trip: each
 * serializes its query DTO to a JSON string, sends it as the only argument, and parses the
 * returned string into the matching result DTO. Replies that EmptyUtil reports as empty become
 * null, so callers must handle a null result. Any exception is logged under one shared message and
 * rethrown unchanged, so callers still see the failure.
 */
package kd.bos.ext.tmc.mservice.cff;

import kd.bos.ext.tmc.mservice.cff.param.AnalyseLinkResultParamDTO;
import kd.bos.ext.tmc.mservice.cff.param.AnalyseReportLinkQueryParamDTO;
import kd.bos.ext.tmc.mservice.cff.param.AnalyseReportParamDTO;
import kd.bos.ext.tmc.mservice.cff.param.AnalyseReportQueryParamDTO;
import kd.bos.ext.tmc.mservice.cff.param.AnalyseTplReportCalcModelParamDTO;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.sdk.annotation.SdkPublic;

/**
 * 资金预测sdk报表接口工具类
 */
@SdkPublic
public class CffAnalyseReportQueryServiceUtil {
	/**
	 * Shared by all three methods for the failure log entry.
	 */
	private static Log logger = LogFactory.getLog(CffAnalyseReportQueryServiceUtil.class);

	/**
	 * 根据参数获取行和列
	 * 
	 * @param queryParamDTO 取值参数
	 * @return 报表结构参数
	 */
	public static AnalyseTplReportCalcModelParamDTO loadRowAndColByParam(AnalyseReportQueryParamDTO queryParamDTO) {
		try {
			// Serialization happens inside the try block, so a JSON failure on the request is
			// logged and rethrown the same way as a remote failure.
			String info = (String) DispatchServiceHelper.invokeBizService("tmc", "cff", "AnalyseReportQuerySDKService",
					"loadRowAndColByParam", new Object[] { SerializationUtils.toJsonString(queryParamDTO) });
			// Yields the page, row and column dimension lists and offsets of the report layout,
			// not the computed values; loadReportByParam takes the same query type for those.
			return EmptyUtil.isEmpty(info) ? null
					: SerializationUtils.fromJsonString(info,
							AnalyseTplReportCalcModelParamDTO.class);

		} catch (Exception e) {
			logger.error("资金预测SDK接口调用失败", e);
			throw e;
		}
	}

	/**
	 * 获取取值后报表结构数据
	 * 
	 * @param queryParamDTO 取值参数
	 * @return 取值后数据集合
	 */
	public static AnalyseReportParamDTO loadReportByParam(AnalyseReportQueryParamDTO queryParamDTO) {
		try {
			String info = (String) DispatchServiceHelper.invokeBizService("tmc", "cff", "AnalyseReportQuerySDKService",
					"loadReportByParam", new Object[] { SerializationUtils.toJsonString(queryParamDTO) });
			return EmptyUtil.isEmpty(info) ? null
					: SerializationUtils.fromJsonString(info, AnalyseReportParamDTO.class);
		} catch (Exception e) {
			logger.error("资金预测SDK接口调用失败", e);
			throw e;
		}
	}

	/**
	 * 根据报表数据id查询预测数据id/银行对账单id
	 * 
	 * @param queryParamDTO 查询参数
	 * @return 关联数据参数
	 */
	public static AnalyseLinkResultParamDTO loadLinkDataIdByParam(AnalyseReportLinkQueryParamDTO queryParamDTO) {
		try {
			String info = (String) DispatchServiceHelper.invokeBizService("tmc", "cff", "AnalyseReportQuerySDKService",
					"loadLinkDataIdByParam", new Object[] { SerializationUtils.toJsonString(queryParamDTO) });
			return EmptyUtil.isEmpty(info) ? null
					: SerializationUtils.fromJsonString(info,
							AnalyseLinkResultParamDTO.class);
		} catch (Exception e) {
			logger.error("资金预测SDK接口调用失败", e);
			throw e;
		}
	}
}
