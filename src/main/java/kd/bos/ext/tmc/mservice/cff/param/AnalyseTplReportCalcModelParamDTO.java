/*
 * Holds the report layout that loadRowAndColByParam parses from the cff reply: lists of
 * AnalyseTplReportCalcValParamDTO for the page, column and row dimensions, plus column and row
 * offsets.
 */
package kd.bos.ext.tmc.mservice.cff.param;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.sdk.annotation.SdkPublic;

/**
 * 分析方案报表行和列结构数据
 */
@SdkPublic
public class AnalyseTplReportCalcModelParamDTO implements Serializable {
	private static final long serialVersionUID = 2845967096801477875L;

	/**
	 * Each list starts as an empty ArrayList with room for four entries, so a new instance returns
	 * empty lists rather than null; a setter can still store null, and getters hand out the live
	 * list, so changes by the caller alter this object.
	 */
	private List<AnalyseTplReportCalcValParamDTO> pageDimValList = new ArrayList<>(4);
	private List<AnalyseTplReportCalcValParamDTO> colDimValList = new ArrayList<>(4);
	private List<AnalyseTplReportCalcValParamDTO> rowDimValList = new ArrayList<>(4);
	/**
	 * Primitive ints default to 0 when not set.
	 */
	private int colOffset;
	private int rowOffset;

	public List<AnalyseTplReportCalcValParamDTO> getPageDimValList() {
		return pageDimValList;
	}

	public void setPageDimValList(List<AnalyseTplReportCalcValParamDTO> pageDimValList) {
		this.pageDimValList = pageDimValList;
	}

	public List<AnalyseTplReportCalcValParamDTO> getColDimValList() {
		return colDimValList;
	}

	public void setColDimValList(List<AnalyseTplReportCalcValParamDTO> colDimValList) {
		this.colDimValList = colDimValList;
	}

	public List<AnalyseTplReportCalcValParamDTO> getRowDimValList() {
		return rowDimValList;
	}

	public void setRowDimValList(List<AnalyseTplReportCalcValParamDTO> rowDimValList) {
		this.rowDimValList = rowDimValList;
	}

	public int getColOffset() {
		return colOffset;
	}

	public void setColOffset(int colOffset) {
		this.colOffset = colOffset;
	}

	public int getRowOffset() {
		return rowOffset;
	}

	public void setRowOffset(int rowOffset) {
		this.rowOffset = rowOffset;
	}
}
