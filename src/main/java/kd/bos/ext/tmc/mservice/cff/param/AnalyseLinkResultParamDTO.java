/*
 * Holds the ids that loadLinkDataIdByParam parses from the cff service's JSON reply: two id lists
 * and one prediction record id. Every field starts null and stays null when the reply omits it.
 */
package kd.bos.ext.tmc.mservice.cff.param;

import java.io.Serializable;
import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * 根据报表数据，查询得到的关联数据
 */
@SdkPublic
public class AnalyseLinkResultParamDTO implements Serializable {
	
	private static final long serialVersionUID = 1478781949053693152L;
	private List<Long> forecastDetailIds;
	private List<Long> stockBalanceIds;
	/**
	 * A single id rather than a list, matching the single predictionRecordId sent in
	 * AnalyseReportLinkQueryParamDTO.
	 */
	private Long predictRecordId;

	public List<Long> getForecastDetailIds() {
		return forecastDetailIds;
	}

	public void setForecastDetailIds(List<Long> forecastDetailIds) {
		this.forecastDetailIds = forecastDetailIds;
	}

	public List<Long> getStockBalanceIds() {
		return stockBalanceIds;
	}

	public void setStockBalanceIds(List<Long> stockBalanceIds) {
		this.stockBalanceIds = stockBalanceIds;
	}
	
	

	public Long getPredictRecordId() {
		return predictRecordId;
	}

	public void setPredictRecordId(Long predictRecordId) {
		this.predictRecordId = predictRecordId;
	}
}
