/*
 * Carries one entry of AnalyseReportParamDTO.reportDataDTOS: the DimensionInfoParam coordinates of
 * a report cell plus its predicted and actual amounts. It shares the dimension fields of
 * AnalyseReportDimensionDTO except metric, which has no field here. All fields are plain mutable
 * references that start null; nothing checks that they are filled.
 */
package kd.bos.ext.tmc.mservice.cff.param;

import java.io.Serializable;
import java.math.BigDecimal;

import kd.sdk.annotation.SdkPublic;

/**
 * 报表数据
 */
@SdkPublic
public class AnalyseReportDataDTO implements Serializable {
	/**
	 * Fixed id for Java serialization; changing it makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 4302930270741166344L;
	private DimensionInfoParam reportOrg;
	private DimensionInfoParam currency;
	private DimensionInfoParam period;
	private DimensionInfoParam subject;
	private DimensionInfoParam settleMethod;
	private DimensionInfoParam company;
	/**
	 * Three generic custom dimension slots; the class gives them no fixed meaning.
	 */
	private DimensionInfoParam custom1;
	private DimensionInfoParam custom2;
	private DimensionInfoParam custom3;
	/**
	 * BigDecimal keeps decimal amounts exact; a null here differs from zero, so readers should
	 * check before doing arithmetic.
	 */
	private BigDecimal predictAmount;
	private BigDecimal actAmount;

	public DimensionInfoParam getReportOrg() {
		return reportOrg;
	}

	public void setReportOrg(DimensionInfoParam reportOrg) {
		this.reportOrg = reportOrg;
	}

	public DimensionInfoParam getCurrency() {
		return currency;
	}

	public void setCurrency(DimensionInfoParam currency) {
		this.currency = currency;
	}

	public DimensionInfoParam getPeriod() {
		return period;
	}

	public void setPeriod(DimensionInfoParam period) {
		this.period = period;
	}

	public DimensionInfoParam getSubject() {
		return subject;
	}

	public void setSubject(DimensionInfoParam subject) {
		this.subject = subject;
	}

	public DimensionInfoParam getSettleMethod() {
		return settleMethod;
	}

	public void setSettleMethod(DimensionInfoParam settleMethod) {
		this.settleMethod = settleMethod;
	}

	public DimensionInfoParam getCompany() {
		return company;
	}

	public void setCompany(DimensionInfoParam company) {
		this.company = company;
	}

	public DimensionInfoParam getCustom1() {
		return custom1;
	}

	public void setCustom1(DimensionInfoParam custom1) {
		this.custom1 = custom1;
	}

	public DimensionInfoParam getCustom2() {
		return custom2;
	}

	public void setCustom2(DimensionInfoParam custom2) {
		this.custom2 = custom2;
	}

	public DimensionInfoParam getCustom3() {
		return custom3;
	}

	public void setCustom3(DimensionInfoParam custom3) {
		this.custom3 = custom3;
	}

	public BigDecimal getPredictAmount() {
		return predictAmount;
	}

	public void setPredictAmount(BigDecimal predictAmount) {
		this.predictAmount = predictAmount;
	}

	public BigDecimal getActAmount() {
		return actAmount;
	}

	public void setActAmount(BigDecimal actAmount) {
		this.actAmount = actAmount;
	}

}
