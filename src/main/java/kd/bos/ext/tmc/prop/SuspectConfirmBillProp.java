/*
 * String constants naming the submitter, business-bill, disclaimer and tip fields and controls of
 * the suspect confirmation bill; the class is a constant holder only.
 */
package kd.bos.ext.tmc.prop;

/**
 * 申报单确认功能表体属性定义
 */
public class SuspectConfirmBillProp {

	public static final String SUBMITOR = "submitor";
	public static final String SUBMITTIME = "submittime";

	public static final String BIZBILLENTITY = "bizbillentity";
	public static final String BIZBILLID = "bizbillid";
	public static final String BIZBILLNO = "bizbillno";
	public static final String SUSPECTBILLID = "suspectbillid";
	/**
	 * Differs from SUSPECTBILLID only by the "_tag" suffix.
	 */
	public static final String SUSPECTBILLID_TAG = "suspectbillid_tag";
	public static final String AWAREDISCLAIMER = "awaredisclaimer";

	public static final String DETAILFLEXPANELAP = "detailflexpanelap";
	/**
	 * Same value as SuspectConfirmProp.WARNTIPS.
	 */
	public static final String WARNTIPS = "warntips";
	public static final String SHORTTIPS = "shorttips";

}
