/*
 * Form plugin that stops configured bill operations until a bank password is entered, on both bill
 * pages and list pages. beforeDoOperation finds the entity name and loads cas_showppwdconfig,
 * which maps bill types to operation keys. When the global CA switch is on and the option lacks
 * isValidated, it cancels the operation and starts the check through BankPasswordHelper.
 * closedCallBack handles the password forms' replies; a passed check re-invokes the cached
 * operation key with isValidated set, so the rerun goes through. confirmCallBack sends the
 * update-password prompt to the update or input form.
 */
package kd.bos.ext.tmc.plugin;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.ext.tmc.utils.helper.BankPasswordHelper;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 银企交互输入密码插件-单据框架
 */
public class BankInputPasswordPlugin extends AbstractFormPlugin {


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate= (FormOperate) args.getSource();
        OperateOption option =operate.getOption();
        String operateKey = operate.getOperateKey();
        IFormView view = getView();
        // On a bill page the entity comes from the model. On any other page the view must hold a
        // BillList control named billlistap, whose entity id is used.
        String entityName = "";
        if(view instanceof BillView){
            entityName = view.getModel().getDataEntityType().getName();
        }else {
            BillList billList = (BillList) view.getControl("billlistap");
            entityName = billList.getEntityId();
        }

        // An empty filter array loads every cas_showppwdconfig row.
        Map<Object, DynamicObject> config = BusinessDataServiceHelper.loadFromCache("cas_showppwdconfig",new QFilter[0]);
        // Groups rows by bill type number and joins their operation keys with commas; two rows for
        // one bill type with opkeys submit and pay give "submit,pay".
        Map<String, String> opKeysByBillType = config.values().stream().collect(Collectors.groupingBy(s -> s.getString("billtype.number"),
                Collectors.mapping(s-> s.getString("opkey"),Collectors.joining(","))));
        // The contains check on the joined string is a substring match, so the set built next
        // decides the exact match. With "submitpay" configured, key "submit" passes this test but
        // fails the set lookup.
        if(isNeedPassword() && !option.containsVariable("isValidated") &&
                opKeysByBillType.containsKey(entityName) && opKeysByBillType.get(entityName).contains(operateKey)){
            Set<String> opKeys = Arrays.stream(opKeysByBillType.get(entityName).split(",")).collect(Collectors.toSet());
            if(opKeys.contains(operateKey)){
                // Cancelling stops this run; closedCallBack re-invokes the operation after the
                // password passes.
                args.setCancel(true);
                // CommitToBe passes itself as the first argument; this plugin passes null there
                // and itself as the second.
                BankPasswordHelper.checkBankPwd(null,
                        this, getView(), operateKey, option);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Same flow as CommitToBe.closedCallBack, except that the page cache and the re-invocation
        // use this plugin's own view rather than the event's view.
        if (StringUtils.equals(evt.getActionId(), "KEY_PWD_CALLBACK")) {
            Map<String, Object> data = (Map<String, Object>) evt.getReturnData();
            String randomIdx = getView().getPageCache().get("randomIdx");
            String opkey = getView().getPageCache().get("realopkey");
            if (data != null && "1".equals(data.get("loginpass")) && randomIdx.equals(data.get("randomIdx"))) {
                OperateOption option;
                if (EmptyUtil.isEmpty(getView().getPageCache().get("oldoption"))) {
                    option = OperateOption.create();

                } else {
                    option = (OperateOption) SerializationUtils.deSerializeFromBase64(getView().getPageCache().get("oldoption"));

                }
                option.setVariableValue("isCheckPassCA", "isCheckPassCA");
                // isValidated makes beforeDoOperation skip the check on the rerun; without it the
                // password form would open again each time.
                option.setVariableValue("isValidated", "1");
                getView().invokeOperation(opkey, option);
            }
        } else if (StringUtils.equals(evt.getActionId(), "KEY_NEWPWD_CALLBACK")) {
            //返回处理初始化密码
            Map<String, Object> data = (Map<String, Object>) evt.getReturnData();
            // initpass "1" means the first password was set; only a notification follows.
            if (data != null && "1".equals(data.get("initpass"))) {
                getView().showSuccessNotification(
                        ResManager.loadKDString("设置密码成功。", "CommitToBe_1", "bos-ext-tmc"), 2000);
            }
        } else if (StringUtils.equals(evt.getActionId(), "KEY_RESETPWD_CALLBACK")
                || StringUtils.equals(evt.getActionId(), "KEY_UPDATEPWD_CALLBACK")) {
            //返回处理重置密码
            Map<String, Object> data = (Map<String, Object>) evt.getReturnData();
            if (data != null && "1".equals(data.get("resetsuccess"))) {
                String message = StringUtils.equals(evt.getActionId(), "KEY_RESETPWD_CALLBACK") ?
                        ResManager.loadKDString("密码重置成功。", "CommitToBe_6", "bos-ext-tmc") :
                        ResManager.loadKDString("密码修改成功。", "CommitToBe_7", "bos-ext-tmc");
                evt.getView().showSuccessNotification(message, 2000);
                // After a reset or update the input form reopens so the blocked operation can go
                // ahead with the new password.
                BankPasswordHelper.showPwdForm(BankInputPasswordPlugin.class.getName(), "cas_bankinputpwd", evt.getView());
            }
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        String callBackId = evt.getCallBackId();
        // Only updatePwd is handled: Yes opens the update form, No the input form, and any other
        // result does nothing.
        if ("updatePwd".equals(callBackId)) {
            MessageBoxResult result = evt.getResult();
            if (MessageBoxResult.Yes.equals(result)) {
                //修改密码
                BankPasswordHelper.showPwdForm(BankInputPasswordPlugin.class.getName(), "cas_bankupdatepwd", this.getView());
            } else if (MessageBoxResult.No.equals(result)) {
                //输入密码
                BankPasswordHelper.showPwdForm(BankInputPasswordPlugin.class.getName(), "cas_bankinputpwd", getView());
            }
        }

    }

    /**
     * Has no per-operation flag, unlike CommitToBe.isNeedPassword. The result depends only on the
     * cached fi.cas.pass.ca entry being "true", and a missing record means false.
     */
    protected Boolean isNeedPassword(){

        Boolean isNeedPassWord = Boolean.FALSE;
        //配置了验证CA,判断是否开启CA
        QFilter passCaFilter = new QFilter("number", "=", "fi.cas.pass.ca");
        DynamicObject passCaConfig = BusinessDataServiceHelper.
                loadSingleFromCache("cas_extend_config", "configvalue", new QFilter[]{passCaFilter});
        if(passCaConfig != null  && "true".equals(passCaConfig.getString("configvalue"))){
            isNeedPassWord = Boolean.TRUE;
        }

        return isNeedPassWord;
    }

}
