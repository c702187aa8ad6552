/*
 * Describes one combination of forecast dimensions as DimensionInfoParam values, from report org
 * and currency through period, subject, metric, settle method, company and three custom slots.
 * Lists of it are sent in AnalyseReportLinkQueryParamDTO.dimensionDTOList when querying linked
 * ids. It holds no amounts; AnalyseReportDataDTO adds those but lacks metric.
 */
package kd.bos.ext.tmc.mservice.cff.param;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * 预测维度信息
 *
 */
@SdkPublic
public class AnalyseReportDimensionDTO implements Serializable {
	/**
	 * Fixed id for Java serialization; changing it makes previously serialized instances fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 6572864244198460816L;

	private DimensionInfoParam reportOrg;
	private DimensionInfoParam currency;
	private DimensionInfoParam period;
	private DimensionInfoParam subject;
	/**
	 * Metric appears only in this class, not in AnalyseReportDataDTO, so a value set here has no
	 * counterpart on a data row.
	 */
	private DimensionInfoParam metric;
	private DimensionInfoParam settleMethod;
	private DimensionInfoParam company;
	/**
	 * These mirror custom1 to custom3 in AnalyseReportDataDTO by name.
	 */
	private DimensionInfoParam custom1;
	private DimensionInfoParam custom2;
	private DimensionInfoParam custom3;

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

	public DimensionInfoParam getMetric() {
		return metric;
	}

	public void setMetric(DimensionInfoParam metric) {
		this.metric = metric;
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

}
