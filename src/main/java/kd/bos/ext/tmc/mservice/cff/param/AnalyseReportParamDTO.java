/*
 * Result of loadReportByParam, parsed from the cff reply: a system code, the list of
 * AnalyseReportDataDTO rows, an exchange rate map and the amount unit as a string. Fields start
 * null, and an empty reply yields no instance at all.
 */
package kd.bos.ext.tmc.mservice.cff.param;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.sdk.annotation.SdkPublic;

/**
 * 资金预测报表数据传输对象
 */
@SdkPublic
public class AnalyseReportParamDTO implements Serializable {
	private static final long serialVersionUID = -2541526580032867231L;
	private String systemCode;
	private List<AnalyseReportDataDTO> reportDataDTOS;
	/**
	 * Keys are typed Object, so this class does not fix what identifies a rate; values are
	 * BigDecimal rates.
	 */
	private Map<Object, BigDecimal> exchangeRateMap;
	private String amountUnitEnum;

	public String getSystemCode() {
		return systemCode;
	}

	public void setSystemCode(String systemCode) {
		this.systemCode = systemCode;
	}

	public List<AnalyseReportDataDTO> getReportDataDTOS() {
		return reportDataDTOS;
	}

	public void setReportDataDTOS(List<AnalyseReportDataDTO> reportDataDTOS) {
		this.reportDataDTOS = reportDataDTOS;
	}

	public Map<Object, BigDecimal> getExchangeRateMap() {
		return exchangeRateMap;
	}

	public void setExchangeRateMap(Map<Object, BigDecimal> exchangeRateMap) {
		this.exchangeRateMap = exchangeRateMap;
	}

	public String getAmountUnitEnum() {
		return amountUnitEnum;
	}

	public void setAmountUnitEnum(String amountUnitEnum) {
		this.amountUnitEnum = amountUnitEnum;
	}

}
