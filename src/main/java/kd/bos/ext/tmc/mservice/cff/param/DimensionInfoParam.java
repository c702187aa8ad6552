/*
 * SDK-public serializable type with no fields; the fixed serialVersionUID keeps serialized
 * instances compatible.
 */
package kd.bos.ext.tmc.mservice.cff.param;

import java.io.Serializable;

import kd.sdk.annotation.SdkPublic;

/**
 * 预测维度取值信息
 * <br>Held by AnalyseReportDimensionDTO and AnalyseReportDataDTO for each dimension; this project
 * reads none of its members.
 */
@SdkPublic
public class DimensionInfoParam implements Serializable {

	private static final long serialVersionUID = 3917285068349562107L;

}
