/*
 * Field-key string constants for the suspect bill forms, grouped by the existing section comments
 * into description, personalisation, post-set, data-selection and confirm-flow keys; the class
 * holds no state or logic.
 */
package kd.bos.ext.tmc.prop;

public class SuspectBillProp {

    /**
     * 申报单描述
     */
    public static final String BILLENTITY = "billentity";
    public static final String CONFIRM = "confirm";
    public static final String BILLID = "billid";
    public static final String BILLNO = "billno";
    public static final String DESTDESCRIBE = "destdescribe";
    public static final String UPRECORDCONFIRM = "uprecordconfirm";

    /**
     * 申报单个性化
     */
    public static final String SUSPECTSET = "suspectset";
    public static final String SUSPECTENTRY = "suspectentry";

    /**
     * 申报单后置
     */
    public static final String SUSPECTBILLENTITY = "suspectbillentity";
    public static final String SUSPECTBILLID = "suspectbillid";
    public static final String SUSPECTBILLNO = "suspectbillno";
    public static final String SUSPECTDESCRIBE = "suspectdescribe";
    public static final String SUSPECTDATE = "suspectdate";


    /**
     * 申报数据选择
     */
    public static final String SELECTDATAID = "selectdataid_tag";

    /**
     * 确认流程设置
     */
    public static final String SUSPECTCONFIRMSTYLE = "suspectconfirmstyle";


}
