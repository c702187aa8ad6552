/*
 * Carries the request that loadLinkDataIdByParam serializes to JSON for the cff link query: the
 * system, model, analysis scheme, org and currency scope, plus optional dimension combinations,
 * data ids and prediction record settings. Most fields mirror those of AnalyseReportQueryParamDTO,
 * so values can be copied across from a report query. Every reference field starts null.
 */
package kd.bos.ext.tmc.mservice.cff.param;

import java.io.Serializable;
import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * 资金预测实体与维度信息查询参数
 */
@SdkPublic
public class AnalyseReportLinkQueryParamDTO implements Serializable {
	private static final long serialVersionUID = -1936178379686934531L;
	private Long systemId;
	private Long predictModelId;
	private Long analyseSchemeId;
	private Long predictOrgId;
	/**
	 * A list despite the singular name, so several currencies can be queried in one call.
	 */
	private List<Long> predictCurrencyId;
	private List<AnalyseReportDimensionDTO> dimensionDTOList;
	/**
	 * Ids of computed predict data, as in AnalyseReportQueryParamDTO.predictDataIds.
	 */
	private List<Long> predictDataIds;
	private Long predictionRecordId;//预测记录id
	/**
	 * Primitive boolean, so it defaults to false and can never be null, unlike predictionRecordId;
	 * the getter uses the isX form for booleans.
	 */
	private boolean predictionRecordEnable; //预测记录是否启用
	
	
	public Long getSystemId() {
		return systemId;
	}

	public void setSystemId(Long systemId) {
		this.systemId = systemId;
	}

	public Long getPredictModelId() {
		return predictModelId;
	}

	public void setPredictModelId(Long predictModelId) {
		this.predictModelId = predictModelId;
	}

	public Long getPredictOrgId() {
		return predictOrgId;
	}

	public void setPredictOrgId(Long predictOrgId) {
		this.predictOrgId = predictOrgId;
	}

	public List<Long> getPredictCurrencyId() {
		return predictCurrencyId;
	}

	public void setPredictCurrencyId(List<Long> predictCurrencyId) {
		this.predictCurrencyId = predictCurrencyId;
	}
	public Long getAnalyseSchemeId() {
		return analyseSchemeId;
	}

	public void setAnalyseSchemeId(Long analyseSchemeId) {
		this.analyseSchemeId = analyseSchemeId;
	}

	public List<Long> getPredictDataIds() {
		return predictDataIds;
	}

	public void setPredictDataIds(List<Long> predictDataIds) {
		this.predictDataIds = predictDataIds;
	}

	public List<AnalyseReportDimensionDTO> getDimensionDTOList() {
		return dimensionDTOList;
	}

	public void setDimensionDTOList(List<AnalyseReportDimensionDTO> dimensionDTOList) {
		this.dimensionDTOList = dimensionDTOList;
	}

	public Long getPredictionRecordId() {
		return predictionRecordId;
	}

	public void setPredictionRecordId(Long predictionRecordId) {
		this.predictionRecordId = predictionRecordId;
	}

	public boolean isPredictionRecordEnable() {
		return predictionRecordEnable;
	}

	public void setPredictionRecordEnable(boolean predictionRecordEnable) {
		this.predictionRecordEnable = predictionRecordEnable;
	}

}
