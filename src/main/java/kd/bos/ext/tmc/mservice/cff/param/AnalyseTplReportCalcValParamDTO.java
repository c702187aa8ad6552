/*
 * SDK-public serializable type with no fields; its fixed serialVersionUID keeps stored or sent
 * instances deserializable.
 */
package kd.bos.ext.tmc.mservice.cff.param;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * 分析方案报表行、列、页的维度取值
 * <br>Held in AnalyseTplReportCalcModelParamDTO's page, column and row lists; this project reads
 * none of its members.
 */
@SdkPublic
public class AnalyseTplReportCalcValParamDTO implements Serializable {

	private static final long serialVersionUID = -6684406250317935249L;

}
