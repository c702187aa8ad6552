/*
 * String constants for the suspect confirmation form: its card-list entry fields, text and
 * disclaimer controls, field-setting entries, and the button and operation keys of its three
 * confirm actions. The class has no state or logic, and several values are shared with
 * SuspectBillProp and SuspectConfirmBillProp.
 */
package kd.bos.ext.tmc.prop;

/**
 * 申报单确认功能表体属性定义
 */
public class SuspectConfirmProp {
	
	public static final String WARNTIPS = "warntips";
	public static final String BIZCARDENTRY = "bizcardentry";
	
	/**
	 * 容器-卡片列表属性
	 */
	public static final String CRAD_BIZBILLNO = "bizbillno";
	public static final String CRAD_BIZBILLID = "bizbillid";
	public static final String CRAD_SELECT = "select";
	public static final String CRAD_ORGID = "orgid";
	public static final String CRAD_ORGNAME = "orgname";
	public static final String CRAD_DATE = "date";
	public static final String CRAD_NEEDAUDIT = "needaudit";
	public static final String CRAD_EXISTAUDITINGBILL = "existauditingbill";
	public static final String CRAD_CONFIRMBILLNO = "confirmbillno";

	public static final String SUSCOUNTLABEL = "suscountlabel";
	public static final String SUSPECTSET = "suspectset";
	public static final String SUPECTFIELDENTRY = "supectfieldentry";
	
	public static final String TEXT1 = "text1";
	public static final String TEXT2 = "text2";
	public static final String DISCLAIMER = "disclaimer";
	public static final String MAINTEXT = "maintext";
	public static final String SUSPECTBILLENTRY = "suspectbillentry";
	/**
	 * CARD_SUSPECTBILLID has the same value as SuspectBillProp.SUSPECTBILLID and
	 * SuspectConfirmBillProp.SUSPECTBILLID.
	 */
	public static final String CARD_SUSBILLNO = "susbillno";
	public static final String CARD_SUSPECTBILLID = "suspectbillid";

	
	public static final String AGREE = "agree";
	public static final String CLICKLABEL = "clicklabel";
	
	/**
	 * Each button key here is its operation key prefixed with "btn", for example
	 * btnconfirmandsubmit and confirmandsubmit.
	 */
	public static final String BTN_CONFIRMANDCONTINUE = "btnconfirmandcontinue";
	public static final String OP_CONFIRMANDCONTINUE = "confirmandcontinue";
	public static final String BTN_CONFIRMANDSUBMIT = "btnconfirmandsubmit";
	public static final String OP_CONFIRMANDSUBMIT = "confirmandsubmit";
	public static final String BTN_CONFIRMANDAUDIT = "btnconfirmandaudit";
	public static final String OP_CONFIRMANDAUDIT = "confirmandaudit";
	
	/**
	 * Same value as SuspectBillProp.SELECTDATAID.
	 */
	public static final String SELECTDATAID="selectdataid_tag";
	public static final String SUPECTBILLID_TAG="supectbillid_tag";

}
