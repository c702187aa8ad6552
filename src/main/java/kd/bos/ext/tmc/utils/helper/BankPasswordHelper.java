/*
 * Decides which bank-password form to open before an operation runs. It looks at whether the
 * current user has a stored password record and, when the expiry policy is on, how old that
 * password is. checkBankPwd reads the user's cas_banketppwd row and the "bei" app parameters. It
 * then opens the setup form, the update form, a "change or continue" confirm, or the plain input
 * form through showPwdForm. Before each branch except the setup form, it stores the operation key
 * and the serialized OperateOption in the page cache under "realopkey" and "oldoption" so the
 * later callback can resume the original operation.
 */
package kd.bos.ext.tmc.utils.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.ext.tmc.operate.CommitToBe;
import kd.bos.ext.tmc.plugin.BankInputPasswordPlugin;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class BankPasswordHelper {

	public static void checkBankPwd(AbstractOperate operate,IFormPlugin iFormPlugin,IFormView view,String operateKey,OperateOption option) {
		//获取当前登陆用户
		String className;
		// Close callbacks are routed to CommitToBe when called from an operation and to
		// BankInputPasswordPlugin when called from a form plugin.
		if (operate != null) {
			className = CommitToBe.class.getName();
		} else {
			className = BankInputPasswordPlugin.class.getName();
		}
		Long userPK = RequestContext.get().getCurrUserId();
		QFilter[] qFilters = new QFilter[] { new QFilter("user", "=", userPK)};
		//数据库中没有对应表单字段
		MainEntityType type = EntityMetadataCache.getDataEntityType("cas_banketppwd");
		// The effective-date field is selected only when the entity defines it, and the expiry
		// checks below also require it.
		boolean containDate = type.getProperties().containsKey("psweffectivedate");
		String selectField = (containDate) ? "id,user,password,psweffectivedate" : "id,user,password";
		DynamicObjectCollection bankPassword = QueryServiceHelper.query("cas_banketppwd", selectField, qFilters);
		if (bankPassword != null && !bankPassword.isEmpty()) {
			//获取系统参数-启用密码到期策略
			boolean checkPass = true;
			String appId = AppMetadataCache.getAppInfo("bei").getId();
			// The expiry parameters are read at the root organization with view type "08", so they
			// apply to every org alike.
			Map<String,Object> params = SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(appId,"08",OrgUnitServiceHelper.getRootOrgId(),0L));
			boolean bei017 = (boolean)params.getOrDefault("bei017", false);
			if (containDate && bei017) {
				// If bei023 is unset, the password validity period defaults to 90 days; a value of
				// 0 turns the expiry check off at the next condition.
				int bei023 = (int)params.getOrDefault("bei023", 90);//密码有效期天数
				Date pswEffectiveDate = bankPassword.get(0).getDate("psweffectivedate");
				if (bei023 > 0 && pswEffectiveDate != null) {//启用密码到期策略不为0或为空
					// Integer division counts whole elapsed days. For example, with bei023 = 90, a
					// password set 90 days and 3 hours ago gives days = 90, which is counted as
					// expired.
					long days = (new Date().getTime()-pswEffectiveDate.getTime())/(60 * 60 * 24 * 1000);
					//判断是否密码过期
					if (days >= bei023) {//密码已过期
						view.showTipNotification(ResManager.loadKDString("密码已过期，请修改密码，请到\"基础服务云>公共设置>银企互联\"下维护银企密码控制策略的相关参数。", "CommitToBe_2", "bos-ext-tmc"));
						view.getPageCache().put("realopkey", operateKey);
						view.getPageCache().put("oldoption", SerializationUtils.serializeToBase64(option));
						showPwdForm(className, "cas_bankupdatepwd", view);
						checkPass = false;//密码过期，跳转到修改密码页面。
					} else {
						int bei024 = (int)params.getOrDefault("bei024", 7);//密码到期前提醒天数
						if(bei024 > 0 && bei023 > 0){//启用密码到期前提醒天数不为空或0
							Calendar calendar = Calendar.getInstance();
							calendar.setTime(pswEffectiveDate);
							calendar.add(Calendar.DATE, bei023);
							Date expireDate = calendar.getTime();
							// Adding 1 rounds the partial remaining day up. For example, bei023 =
							// 90 and a password set 85.5 days ago leaves 4.5 days, so days = 4 + 1
							// = 5. The default bei024 of 7 is at least 5, so the prompt says 5
							// days.
							days = (expireDate.getTime() - new Date().getTime()) / (60 * 60 * 24 * 1000) + 1;
							if (bei024 >= days) {//距离到期时间提醒天数大于等于密码提醒天数
								Map<Integer, String> btnNameMaps = new HashMap<>(6);
								btnNameMaps.put(6, ResManager.loadKDString("修改密码", "CommitToBe_4", "bos-ext-tmc"));
								btnNameMaps.put(7, ResManager.loadKDString("继续提交", "CommitToBe_5", "bos-ext-tmc"));
								ConfirmCallBackListener updatePwdListener;
								// The "updatePwd" confirm result goes to whichever object started
								// the check: the operation if one was given, else the form plugin.
								if(operate==null) {
									updatePwdListener = new ConfirmCallBackListener("updatePwd", iFormPlugin);
								}else {
									updatePwdListener = new ConfirmCallBackListener("updatePwd", operate);
								}
								view.showConfirm(ResManager.loadKDString("密码即将于%s天后到期，请尽快修改密码。", "CommitToBe_3", "bos-ext-tmc", days), "", MessageBoxOptions.YesNo, ConfirmTypes.Default, updatePwdListener, btnNameMaps);
								view.getPageCache().put("realopkey", operateKey);
								view.getPageCache().put("oldoption", SerializationUtils.serializeToBase64(option));
								checkPass = false;//密码即将过期提醒
							}
						}
					}
				}
			}
			// Reached when the policy is off, the date is missing, or the password is neither
			// expired nor inside the reminder window.
			if (checkPass) {
				view.getPageCache().put("realopkey", operateKey);
				view.getPageCache().put("oldoption", SerializationUtils.serializeToBase64(option));
				showPwdForm(className, "cas_bankinputpwd", view);
			}
		} else {
			// With no password record, the user is sent to the setup form, and the operation key
			// and option are not cached.
			showPwdForm(className, "cas_bankpwdsetting", view);//银企互联密码设置
		}
	}
	
	/**
	 * Maps each known form id to the callback id its close handler expects; any other id gets an
	 * empty callback id. One timestamp goes to the form as "randomIdx", and for the input form it
	 * is also written to the page cache, so both sides hold the same value.
	 */
	public static void showPwdForm(String className, String formId,IFormView view) {
		String callbackId = "";
		long currentTimeMillis = System.currentTimeMillis();
		switch(formId){
			case "cas_bankpwdsetting":
				callbackId = "KEY_NEWPWD_CALLBACK";
			break;
			case "cas_bankupdatepwd":
				callbackId = "KEY_UPDATEPWD_CALLBACK";
			break;
			case "cas_bankinputpwd":
				callbackId = "KEY_PWD_CALLBACK";
				view.getPageCache().put("randomIdx", String.valueOf(currentTimeMillis));
				break;
			case "cas_bankresetpwd":
				callbackId = "KEY_RESETPWD_CALLBACK";
				break;
			default:
				break;		
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setFormId(formId);
		parameter.setCustomParam("randomIdx", String.valueOf(currentTimeMillis));
		parameter.setCloseCallBack(new CloseCallBack(className, callbackId));
		view.showForm(parameter);
	}
}
