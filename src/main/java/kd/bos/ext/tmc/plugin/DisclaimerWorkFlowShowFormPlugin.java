/*
 * Makes the current user acknowledge a disclaimer before a workflow submit on a sensitive bill
 * goes ahead. The bill page is found through the page-cache key billPageId. customEvent handles
 * BeforeSubmitCustomEventArgs when bizIdentifyKey is NEED_DISCLAIMER_CONFIRM_FORM and looks in
 * bd_disclaimer_record for a "know" record for the bill's disclaimer and user. If there is none,
 * it cancels the submit and opens a modal form chosen by entity name. closedCallBack saves a
 * record from the form's return data, sets a page-cache flag, and fires the submit again so
 * customEvent lets it through.
 */
package kd.bos.ext.tmc.plugin;

import java.util.Date;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgsClosedCallBack;

/**
 * 敏感业务特殊权限审核，弹出司法解释确认页面
 */
public class DisclaimerWorkFlowShowFormPlugin extends AbstractFormPlugin {
	private final static Log logger = LogFactory.getLog(DisclaimerWorkFlowShowFormPlugin.class);
	/**
	 * pageCache 缓存取值的Key
	 */
	private final String PAGECACHEKEY_CALLBACK = "DisclaimerWorkFlowShowFormPlugin_PageKey";
	/**
	 * 司法解释字段
	 */
	public static final String DISCLAIMER = "disclaimer";
	/**
	 * Property names of bd_disclaimer_record and the disclaimer id, used both in the lookup filter
	 * and in the new record.
	 */
	public static final String HEAD_ID = "id";
	public static final String TYPE = "type";
	public static final String BD_DISCLAIMER_RECORD = "bd_disclaimer_record";
	public static final String OPKEY = "opkey";
	public static final String BILLID = "billid";
	/**
	 * Action id that routes the confirmation form's close to closedCallBack.
	 */
	public static final String DISCLAIMER_CONFIRM_BACK = "DISCLAIMER_CONFIRM_BACK";
	public static final String BILLENTITY = "billentity";
	public static final String SIGNTIME = "signtime";
	public static final String CREATER = "creater";
	public static final String CREATETIME = "createtime";

	@Override
	public void customEvent(CustomEventArgs e) {
		super.customEvent(e);
		//若工作流按钮绑定的customEvent事件，弹出司法解释弹框
		if (e instanceof BeforeSubmitCustomEventArgs) {
			String result = getPageCache().get(PAGECACHEKEY_CALLBACK);
			// closedCallBack sets this flag before it fires the event again. Nothing in this class
			// clears it, so later submits from the same page also skip the check.
			if (Boolean.parseBoolean(result)) {//缓存值为true，继续提交流程
				return;
			}
			BeforeSubmitCustomEventArgs be=(BeforeSubmitCustomEventArgs) e;
			String bizIdentifyKey =  getPageCache().get("bizIdentifyKey");
			logger.info("业务标识-bizIdentifyKey:" + bizIdentifyKey);
			// Only submits marked with this business key need confirmation; any other key lets the
			// submit go on.
			if ("NEED_DISCLAIMER_CONFIRM_FORM".equals(bizIdentifyKey)) {
				String pageId = getPageCache().get("billPageId");
				// The bill is read from its page's view without plugins; the bill's disclaimer
				// reference must be set, because its id feeds the filter.
				IFormView billPageView=getView().getViewNoPlugin(pageId);
				IDataModel billPageModel=billPageView.getModel();
				Long pkValue=(Long) billPageModel.getDataEntity().getPkValue();
				DynamicObject disclaimer = billPageModel.getDataEntity().getDynamicObject(DISCLAIMER);
				// The filter matches only disclaimer id, type know and the current user, not the
				// bill, so one acknowledgement covers every bill that uses that disclaimer.
				QFilter recordFilter = new QFilter(DISCLAIMER, "=", disclaimer.getLong(HEAD_ID));
				recordFilter.and(TYPE, "=", "know");
				recordFilter.and(CREATER, "=", RequestContext.get().getCurrUserId());
				boolean exists = QueryServiceHelper.exists(BD_DISCLAIMER_RECORD, recordFilter.toArray());
				if(!exists){
					//拦截提交流程
					String name = billPageModel.getDataEntity().getDynamicObjectType().getName();
					be.setCancel(true);
					//弹出司法解释信息
					FormShowParameter showParameter = new FormShowParameter();
					// getShowFormId gives an empty form id for entities it does not list.
					showParameter.setFormId(getShowFormId(name));
					showParameter.getOpenStyle().setShowType(ShowType.Modal);
					// The form receives the fixed operation key audit and the bill id as a string.
					showParameter.setCustomParam(OPKEY,"audit");
					showParameter.setCustomParam(BILLID,String.valueOf(pkValue));
					showParameter.setCloseCallBack(new CloseCallBack(this, DISCLAIMER_CONFIRM_BACK));
					this.getView().showForm(showParameter);
				}
			}
		}
	}

	/**
	 * 根据实体名称获取不同的单据的反馈的单据
	 * @param name 单据实体名称
	 * @return 要弹出填前说明反馈的单据Id
	 */
	private String getShowFormId(String name){
		String formId = "";
		switch (name) {
			case "bd_sensitiveparam_change":
				formId = "bd_param_disclaimer";
				break;
			case "bei_paybillupdatestatus":
				formId = "bei_updatestat_disclaimer";
				break;
			case "fcs_suspectconfirmbill":
				formId = "fcs_susconfirm_disclaimer";
				break;
			case "fcs_suspectset_chgbill":
				formId = "fcs_suspectchg_disclaimer";
				break;
			// Any other entity name falls through to the empty id.
			default:
				break;
		}
		return formId;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// A null event, or a null return when the form closes without a result, does nothing, so
		// the submit stays cancelled.
		if (null == e) {
			return;
		}
		String callBackId = e.getActionId();
		if (DISCLAIMER_CONFIRM_BACK.equals(callBackId)) {
			Object returnData = e.getReturnData();
			if (null != returnData) {
				//往历史流水记录生成一条记录
				createDisclaimerRecord(returnData);
				/**
				 *用户点击是——表示由人工审核通过
				 * 触发工作流的提交操作
				 */
				BeforeSubmitCustomEventArgsClosedCallBack args = new BeforeSubmitCustomEventArgsClosedCallBack(getView(), null, null, null);
				// The callback carries only the view; setDoSubmitTask(true) asks for the task
				// submit to go ahead.
				args.setDoSubmitTask(true);
				//设置回传值为true，避免死循环
				getPageCache().put(PAGECACHEKEY_CALLBACK, "true");
				// The flag must be cached before fireCustomEvent, because the refired event
				// reaches customEvent, which returns early only when the flag is true.
				FormViewPluginProxy proxy = getView().getService(FormViewPluginProxy.class);
				//再次回传事件到订阅关系，继续提交流程
				proxy.fireCustomEvent(args);
			}
		}
	}

	/**
	 * 根据弹框的返回值，在bd_disclaimer_record生成一条反馈记录
	 * @param returnData 弹框返回值
	 */
	private void createDisclaimerRecord(Object returnData){
		Map<String,Object> returnMap = (Map<String, Object>) returnData;
		// The return map must carry the disclaimer id as a numeric string under disclaimer, or
		// parseLong throws.
		String disclaimerId = (String) returnMap.get(DISCLAIMER);
		DynamicObject disclaimerRecord = BusinessDataServiceHelper.newDynamicObject(BD_DISCLAIMER_RECORD);
		String pageId = getPageCache().get("billPageId");
		IFormView billPageView=getView().getViewNoPlugin(pageId);
		IDataModel billPageModel=billPageView.getModel();
		// Bill id and entity name are read from the bill page again, as in customEvent.
		Long pkValue=(Long) billPageModel.getDataEntity().getPkValue();
		String name = billPageModel.getDataEntity().getDynamicObjectType().getName();

		disclaimerRecord.set(DISCLAIMER, Long.parseLong(disclaimerId));
		disclaimerRecord.set(BILLID, pkValue);
		disclaimerRecord.set(BILLENTITY, name);
		// Type know matches the lookup in customEvent, so this record lets later submits by the
		// same user skip the form.
		disclaimerRecord.set(TYPE, "know");
		// Sign time and create time both take the current time, from two separate Date objects.
		disclaimerRecord.set(SIGNTIME, new Date());
		disclaimerRecord.set(CREATER, RequestContext.get().getCurrUserId());
		disclaimerRecord.set(CREATETIME,new Date());

		SaveServiceHelper.save(new DynamicObject[]{disclaimerRecord});
	}
}
