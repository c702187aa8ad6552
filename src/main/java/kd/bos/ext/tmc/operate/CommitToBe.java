/*
 * Submits bills through a bank-enterprise operation, optionally gated by a bank password and CA
 * check. initialize reads an isneedpwd flag from the operation's custom parameter JSON. On the
 * first run, beforeInvokeOperation hands off to BankPasswordHelper.checkBankPwd and stops when a
 * password is required. closedCallBack then re-invokes the same operation key with isCheckPassCA
 * and isValidated set, so the second run passes straight through. invokeOperation runs the default
 * operation and hands the successful (payBillId, bankBillId) pairs to a service picked by
 * CommitToBeFactory.
 */
package kd.bos.ext.tmc.operate;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.ext.tmc.utils.commitToBe.CommitToBeFactory;
import kd.bos.ext.tmc.utils.commitToBe.ICommitToBeService;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.ext.tmc.utils.helper.BankPasswordHelper;
import kd.bos.form.ICloseCallBack;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.IListView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.tuple.Pair;

public class CommitToBe extends DefaultEntityOperate implements ICloseCallBack, IConfirmCallBack {
	private static Log logger = LogFactory.getLog(CommitToBe.class);
	/**
	 * Defaults to false; initialize may overwrite it with null when the JSON lacks isneedpwd,
	 * which isNeedPassword treats as false.
	 */
	private Boolean isNeedPwd = Boolean.valueOf(false);

	@Override
	public void initialize(Map<String, Object> params) {
		super.initialize(params);
		// The custom parameter map nests a JSON string under the same key "parameter"; the flag is
		// read only when both the map and a non-blank string exist.
		Map<String, Object> custParamObj = (Map<String, Object>) params.get("parameter");
		if(EmptyUtil.isNoEmpty(custParamObj)){
			String paramValue = (String) custParamObj.get("parameter");
			if (StringUtils.isNotBlank(paramValue)){
				Map param = SerializationUtils.fromJsonString(paramValue, Map.class);
				isNeedPwd = (Boolean) param.get("isneedpwd");
			}
		}
	}
	@Override
	protected boolean beforeInvokeOperation(OperationResult result){
		// Forces the batch size to 1000 on every call; invokeOperation reads this variable back to
		// compare with the bill count.
		this.getOption().setVariableValue("batchop_batchsize", String.valueOf(1000));
		// closedCallBack sets isCheckPassCA only after a passed password check, so its presence
		// marks the re-invoked second run.
		boolean isCheckPassCA = getOption().containsVariable("isCheckPassCA");
		Boolean needPassword = isNeedPassword();
		// On the first run the password form is shown and false stops this invocation; the real
		// work happens when closedCallBack re-runs the operation.
		if(needPassword &&!isCheckPassCA) {
			BankPasswordHelper.checkBankPwd(this,
					null, this.getView(), getOperateKey(), this.getOption());
			//先验证密码和证书，通过后再执行提交银企,isValidated代表提交银企已验证
			return false;
		}
		return super.beforeInvokeOperation(result);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		String callBackId = evt.getCallBackId();
		// Only the updatePwd prompt is handled; any result other than Yes or No does nothing.
		if ("updatePwd".equals(callBackId)) {
			MessageBoxResult result = evt.getResult();
			if (MessageBoxResult.Yes.equals(result)) {
				//修改密码
				BankPasswordHelper.showPwdForm(CommitToBe.class.getName(), "cas_bankupdatepwd", this.getView());
			} else if (MessageBoxResult.No.equals(result)) {
				//输入密码
				BankPasswordHelper.showPwdForm(CommitToBe.class.getName(), "cas_bankinputpwd", getView());
			}
		}
	}

	/**
	 * True only when the operation's own flag is TRUE and the cached cas_extend_config record
	 * fi.cas.pass.ca has configvalue exactly "true". The global switch is queried only when the
	 * local flag is set.
	 */
	protected Boolean isNeedPassword(){

		Boolean isNeedPassWord = Boolean.FALSE;
		if(Boolean.TRUE.equals(isNeedPwd)){
			//配置了验证CA,判断是否开启CA
			QFilter passCaFilter = new QFilter("number", "=", "fi.cas.pass.ca");
			DynamicObject passCaConfig = BusinessDataServiceHelper.
					loadSingleFromCache("cas_extend_config", "configvalue", new QFilter[]{passCaFilter});
			if(passCaConfig != null  && "true".equals(passCaConfig.getString("configvalue"))){
				isNeedPassWord = Boolean.TRUE;
			}
		}
		return isNeedPassWord;
	}

	@Override
	public OperationResult invokeOperation() {
		logger.info("提交银企操作开始：" + System.currentTimeMillis());
		// The success list is expected to hold one JSONObject per bill carrying payBillId and
		// bankBillId, as the cast below requires.
		OperationResult operationResult = super.invokeOperation();
		List<Object> successPkIds = operationResult.getSuccessPkIds();
		// 校验提交银企的数量
		int billCount = operationResult.getBillCount();
		String batchSize = getOption().getVariableValue("batchop_batchsize");

		// When more bills than the batch size were processed and every one has a success id, a
		// result still flagged as failed is reset to success with no message or errors. Example:
		// 1500 bills with 1500 ids and isSuccess false become successful; 800 bills skip this
		// step.
		if (billCount > Integer.parseInt(batchSize) && !operationResult.isSuccess() && billCount == successPkIds.size()) {
			operationResult.setSuccess(true);
			operationResult.setMessage(null);
			operationResult.setAllErrorInfo(new ArrayList<>());
		}
		// An empty success list skips the follow-up service entirely.
		if (successPkIds.size() > 0) {
			List<Pair<Long, Long>> successPairs = new ArrayList<>();
			successPkIds.forEach(o -> successPairs.add(Pair.of(((JSONObject)o).getLong("payBillId"), ((JSONObject)o).getLong("bankBillId"))));
			try {
				// The factory picks the service from the pairs, entity id and view; the service
				// then updates the same operationResult.
				ICommitToBeService service = CommitToBeFactory.getService(successPairs, this.getEntityId(), getView());
				service.executeOperate(operationResult);
			}catch(Exception e){
				// On any failure the standard message is suppressed, the exception text is shown
				// as a 3-second tip, and the page reloads its data.
				operationResult.setShowMessage(false);
				this.getView().showTipNotification(e.getMessage(),3000);
				// List views refresh directly through ListView; other views run the refresh
				// operation.
				if(this.getView() instanceof IListView){
					((ListView)getView()).refresh();
				}else{
					this.getView().invokeOperation("refresh");
				}
			}
		}
		return operationResult;
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Reply from the password input form. randomIdx, realopkey and the optional oldoption are
		// read from the page cache of the view that raised the event.
		if (StringUtils.equals(evt.getActionId(), "KEY_PWD_CALLBACK")) {
			Map<String,Object> data = (Map<String, Object>) evt.getReturnData();
			String randomIdx = evt.getView().getPageCache().get("randomIdx");
			String opkey = evt.getView().getPageCache().get("realopkey");
			// The returned randomIdx must equal the cached one, which ties the reply to the
			// current request.
			if (data != null && "1".equals(data.get("loginpass")) && randomIdx.equals(data.get("randomIdx"))) {
				OperateOption option;
				// Reuses the Base64-serialized original option when it is cached, so variables
				// from the first attempt survive; otherwise it starts from an empty option.
				if(EmptyUtil.isEmpty(evt.getView().getPageCache().get("oldoption"))){
						option = OperateOption.create();

				}else{
					option = (OperateOption)SerializationUtils.deSerializeFromBase64(evt.getView().getPageCache().get("oldoption"));

				}
				// These markers make beforeInvokeOperation skip the check and make
				// BankInputPasswordPlugin.beforeDoOperation let the rerun through, so the password
				// form does not reopen.
				option.setVariableValue("isCheckPassCA", "isCheckPassCA");
				option.setVariableValue("isValidated", "1");
				evt.getView().invokeOperation(opkey,option);
			}
		} else if (StringUtils.equals(evt.getActionId(), "KEY_NEWPWD_CALLBACK")) {
			//返回处理初始化密码
			Map<String,Object> data = (Map<String, Object>) evt.getReturnData();
			if (data != null && "1".equals(data.get("initpass"))) {
				evt.getView().showSuccessNotification(
						ResManager.loadKDString("设置密码成功。","CommitToBe_1",  "bos-ext-tmc"), 2000);
			}
		}else if (StringUtils.equals(evt.getActionId(), "KEY_RESETPWD_CALLBACK")
				|| StringUtils.equals(evt.getActionId(), "KEY_UPDATEPWD_CALLBACK")) {
			//返回处理重置密码
			Map<String,Object> data = (Map<String, Object>) evt.getReturnData();
			if (data != null && "1".equals(data.get("resetsuccess"))) {
				// Reset and update share this branch; after either succeeds the input form reopens
				// so the user can enter the new password.
				String message = StringUtils.equals(evt.getActionId(), "KEY_RESETPWD_CALLBACK")?
						ResManager.loadKDString("密码重置成功。","CommitToBe_6",  "bos-ext-tmc"):
						ResManager.loadKDString("密码修改成功。","CommitToBe_7",  "bos-ext-tmc");
				evt.getView().showSuccessNotification(message, 2000);
				BankPasswordHelper.showPwdForm(CommitToBe.class.getName(), "cas_bankinputpwd", evt.getView());
			}
		}
	}
}
