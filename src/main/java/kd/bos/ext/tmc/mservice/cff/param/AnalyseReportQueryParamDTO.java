/*
 * Carries the query that loadRowAndColByParam and loadReportByParam serialize to JSON for the cff
 * report service. It names the system, prediction model, analysis scheme and org, the period
 * settings, the currency, subject and period scopes, and the report currency, unit and exchange
 * rate settings, plus optional prediction data and record ids. All setters store what they are
 * given without checks, and every reference field starts null.
 */
package kd.bos.ext.tmc.mservice.cff.param;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * 资金预测报表查询参数
 */
@SdkPublic
public class AnalyseReportQueryParamDTO implements Serializable {
	private static final long serialVersionUID = 7393455109137997934L;
	private Long systemId;
	private Long predictModelId;
	/**
	 * Both an id and a number are carried for the analysis scheme; nothing here ties the two
	 * together, so a caller setting both must keep them consistent.
	 */
	private Long analyseSchemeId;
	private String analyseSchemeNumber;
	private Long predictOrgId; // 预测组织
	/**
	 * Period type, begin period id and predictNum are plain values; predictNum is an Integer, so
	 * it can be null, unlike the int offsets in the returned layout DTO.
	 */
	private Long periodTypeId; // 期间类型ID
	private Long beginPeriodId; // 期初日期
	private Integer predictNum; // 预测数量
	/**
	 * Currency, subject and period scopes are lists, so each can hold several ids; null and empty
	 * lists are both accepted as set.
	 */
	private List<Long> predictCurrencyId; //预测币别
	private List<Long> subjectIdScope; //预测科目范围
	private List<Long> predictPeriodScope;  //预测期间范围
	/**
	 * A single report currency, distinct from the forecast currencies above; the exchange rate
	 * table and date sit alongside it, and loadReportByParam's result carries an exchangeRateMap.
	 */
	private Long reportCurrencyId; //报表币别
	private String amountUnit; //报表单位
	private Long exrateTable;// 汇率表
	/**
	 * java.util.Date is mutable; the setter keeps the caller's object, so later changes to it show
	 * through this field.
	 */
	private Date exchangeRateDate;// 汇率生效日期
	private Long cashSettingId;// 资金营运主数据设置方案id
	/**
	 * Also present in AnalyseReportLinkQueryParamDTO, together with predictionRecordId and
	 * predictionRecordEnable.
	 */
	private List<Long> predictDataIds; //计算后预测数据id集合
	private Long predictSettingId; //资金预测方案
	private Long predictionRecordId; //预测记录id
	/**
	 * Primitive boolean, so an unset query reports false and can never be null.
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

	public Long getAnalyseSchemeId() {
		return analyseSchemeId;
	}

	public void setAnalyseSchemeId(Long analyseSchemeId) {
		this.analyseSchemeId = analyseSchemeId;
	}

	public Long getPredictOrgId() {
		return predictOrgId;
	}

	public void setPredictOrgId(Long predictOrgId) {
		this.predictOrgId = predictOrgId;
	}

	public Long getPeriodTypeId() {
		return periodTypeId;
	}

	public void setPeriodTypeId(Long periodTypeId) {
		this.periodTypeId = periodTypeId;
	}

	public Long getBeginPeriodId() {
		return beginPeriodId;
	}

	public void setBeginPeriodId(Long beginPeriodId) {
		this.beginPeriodId = beginPeriodId;
	}

	public Integer getPredictNum() {
		return predictNum;
	}

	public void setPredictNum(Integer predictNum) {
		this.predictNum = predictNum;
	}

	public List<Long> getPredictCurrencyId() {
		return predictCurrencyId;
	}

	public void setPredictCurrencyId(List<Long> predictCurrencyId) {
		this.predictCurrencyId = predictCurrencyId;
	}

	public Long getReportCurrencyId() {
		return reportCurrencyId;
	}

	public void setReportCurrencyId(Long reportCurrencyId) {
		this.reportCurrencyId = reportCurrencyId;
	}

	public String getAmountUnit() {
		return amountUnit;
	}

	public void setAmountUnit(String amountUnit) {
		this.amountUnit = amountUnit;
	}

	public Long getExrateTable() {
		return exrateTable;
	}

	public void setExrateTable(Long exrateTable) {
		this.exrateTable = exrateTable;
	}

	public Date getExchangeRateDate() {
		return exchangeRateDate;
	}

	public void setExchangeRateDate(Date exchangeRateDate) {
		this.exchangeRateDate = exchangeRateDate;
	}

	public String getAnalyseSchemeNumber() {
		return analyseSchemeNumber;
	}

	public void setAnalyseSchemeNumber(String analyseSchemeNumber) {
		this.analyseSchemeNumber = analyseSchemeNumber;
	}

	public Long getCashSettingId() {
		return cashSettingId;
	}

	public void setCashSettingId(Long cashSettingId) {
		this.cashSettingId = cashSettingId;
	}

	public List<Long> getPredictDataIds() {
		return predictDataIds;
	}

	public void setPredictDataIds(List<Long> predictDataIds) {
		this.predictDataIds = predictDataIds;
	}
	
	public List<Long> getSubjectIdScope() {
		return subjectIdScope;
	}

	public void setSubjectIdScope(List<Long> subjectIdScope) {
		this.subjectIdScope = subjectIdScope;
	}

	public Long getPredictSettingId() {
		return predictSettingId;
	}

	public void setPredictSettingId(Long predictSettingId) {
		this.predictSettingId = predictSettingId;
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

	public List<Long> getPredictPeriodScope() {
		return predictPeriodScope;
	}

	public void setPredictPeriodScope(List<Long> predictPeriodScope) {
		this.predictPeriodScope = predictPeriodScope;
	}
}
