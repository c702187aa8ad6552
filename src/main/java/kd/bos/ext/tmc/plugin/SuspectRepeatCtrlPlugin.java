/*
 * Enforces suspected-duplicate rules on submit, audit and related operations of a bill form or
 * bill list. beforeDoOperation reads an OpBizRuleExecStatus from the operation's
 * opBizRuleExecStatus variable and looks up the fcs_suspectset configurations for the entity. It
 * shows a tip for warning operations, and for landing operations with unconfirmed suspect rows it
 * cancels the operation and opens a modal confirmation form. The operation variables and the
 * status are stored in the page cache under opvariables and opBizRuleExecStatus. closedCallBack
 * reads them back and invokes the same operation again with isCheck set to "true", which lets it
 * pass the landing check.
 */
package kd.bos.ext.tmc.plugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.ext.tmc.bizrule.entity.OpBizRuleExecStatus;
import kd.bos.ext.tmc.utils.commitToBe.enums.TmcAppEnum;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.ext.tmc.utils.commitToBe.helper.ParameterHelper;
import kd.bos.ext.tmc.utils.helper.SuspectRepeatHelper;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.bill.BillView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class SuspectRepeatCtrlPlugin extends AbstractFormPlugin {
    /**
     * Matched against the operation type; the suspect-set configuration is matched against the
     * operate key further down.
     */
    private static final List<String> opTypeList = Arrays.asList("submit","audit","donothing","committobe","push","pushandsave");
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        Object source = args.getSource();
        if(args.isCancel()) {
            return;
        }
        if(source instanceof AbstractOperate){
            AbstractOperate op = (AbstractOperate) source;
            OperateOption option = op.getOption();
            if (opTypeList.contains(op.getType())) {
                String opStatus = option.getVariableValue("opBizRuleExecStatus", null);
                // A missing or empty variable starts from a new status; when
                // needCheckSuspectRepeat is false the method returns without writing the status
                // back.
                OpBizRuleExecStatus ruleExecStatus = EmptyUtil.isNoEmpty(opStatus)?SerializationUtils.fromJsonString(opStatus,OpBizRuleExecStatus.class):new OpBizRuleExecStatus();
                if(!ruleExecStatus.needCheckSuspectRepeat())
                    return;
                String entityName;
                IFormView view = this.getView();
                List<Long> selId = new ArrayList<>(16);
                // On a bill view the current record's id is checked; on a list the selected rows
                // of billlistap are checked, and with no selection selId stays empty.
                if(view instanceof BillView){
                    entityName = view.getModel().getDataEntityType().getName();
                    selId.add(this.getModel().getDataEntity().getLong("id"));
                }else{
                    BillList billList = view.getControl("billlistap");
                    if(billList == null)
                        return;
                    entityName = billList.getEntityId();
                    ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                    if(selectedRows.size() > 0 ) {
                        List<Long> selectedIds = selectedRows.stream().map(s-> (Long)s.getPrimaryKeyValue()).collect(Collectors.toList());
                        selId.addAll(selectedIds);
                    }
                }
                Map<String, Set<String>> opsByCtrlType = getSuspectSetByEntityName(entityName);
                if(opsByCtrlType.isEmpty()){
                    // With no matching configuration, the check is recorded as passed (1).
                    ruleExecStatus.setSuspectRepeatCheck(1);
                } else{
                    String operateKey = op.getOperateKey();
                    Set<String> warningOp = opsByCtrlType.get("warning");
                    if(EmptyUtil.isNoEmpty(warningOp) && warningOp.contains(operateKey)){
                        // A warning only shows a tip and does not stop the operation.
                        showWarningMessage(selId);
                    }
                    Set<String> landingOp = opsByCtrlType.get("landing");
                    if(EmptyUtil.isNoEmpty(landingOp) && landingOp.contains(operateKey)){
                        String isCheck = op.getOption().getVariables().get("isCheck");
                        String isPandaCheck = op.getOption().getVariables().get("isPandaCheck");
                        // The operation is intercepted unless isPandaCheck is exactly "false" or
                        // isCheck is "true"; closedCallBack sets isCheck to "true", so a replayed
                        // operation passes here.
                        if((!EmptyUtil.isNoEmpty(isPandaCheck) || !"false".equals(isPandaCheck)) && !"true".equals(isCheck)){
                            Map<String, String> variables = op.getOption().getVariables();
                            // Saved before the form opens so that closedCallBack can replay the
                            // operation with the same variables.
                            this.getView().getPageCache().put("opvariables",SerializationUtils.toJsonString(variables));
                            showConfirmForm(operateKey,args,selId);
                            // showConfirmForm cancels args only when it opens the form, so the
                            // status is -1 while confirmation is pending and 1 when no bill needed
                            // confirming.
                            ruleExecStatus.setSuspectRepeatCheck(args.isCancel()?-1:1);
                            this.getView().getPageCache().put("opBizRuleExecStatus",SerializationUtils.toJsonString(ruleExecStatus));
                        }
                    }
                }
                // The updated status is stored back into the operation option, so it stays with
                // this operation run.
                option.setVariableValue("opBizRuleExecStatus",SerializationUtils.toJsonString(ruleExecStatus));
            }
        }
    }

    /**
     * Returns an empty map when no configuration with status C exists for the entity; otherwise
     * both the landing and warning keys are present, possibly with empty sets.
     */
    private Map<String,Set<String>> getSuspectSetByEntityName(String entityName){
        Map<String,Set<String>> returnOp = new HashMap<>(16);
        QFilter qFilter = new QFilter("ctrltype","in",Arrays.asList("landing","warning"));
        qFilter.and("destentity.number","=",entityName);
        qFilter.and("status","=","C");
        Map<Object, DynamicObject> setBills = BusinessDataServiceHelper.loadFromCache("fcs_suspectset",
                "checkop,landingop,ctrltype,openmq",
                qFilter.toArray());
        if(!setBills.isEmpty()){
            Set<String> landingSet = new HashSet<>(16);
            Set<String> warningSet = new HashSet<>(16);
            for(DynamicObject setBill:setBills.values()){
                if("landing".equals(setBill.getString("ctrltype"))){
                    // replaceFirst drops the leading comma of the stored list, e.g.
                    // ",submit,audit," becomes ["submit","audit"], because split discards trailing
                    // empty strings.
                    landingSet.addAll(Arrays.stream(setBill.getString("landingop").replaceFirst(",", "").split(",")).collect(Collectors.toList()));
                } else{
                    warningSet.addAll(Arrays.stream(setBill.getString("checkop").replaceFirst(",", "").split(",")).collect(Collectors.toList()));
                }
            }
            returnOp.put("landing",landingSet);
            returnOp.put("warning",warningSet);
        }
        return returnOp;
    }

    private void showConfirmForm(String operateKey, BeforeDoOperationEventArgs args, List<Long> selId){
        // Only unconfirmed suspect rows of landing configurations for the selected bills are
        // considered.
        QFilter qFilter  = new QFilter("billid","in",selId);
        qFilter.and("confirm","=",false);
        qFilter.and("ctrltype","=","landing");//目前只支持拦截的需要确认，提醒的不弹
        Set<Long> dealId = new HashSet<>(16);
        DynamicObject[] bills = BusinessDataServiceHelper.load("fcs_suspectbill",
                "id,suspectset.landingop,billid,billentity,suspectentry.suspectbillid,suspectentry.suspectbillentity" ,
                qFilter.toArray());
        if(EmptyUtil.isNoEmpty(bills)){//删除或禁用后废弃疑似数据处理
            // Called only when rows were loaded; the array it returns replaces bills for the
            // checks below.
            bills = SuspectRepeatHelper.deleteInValidSuspectbill(qFilter, bills);
        }
        for(DynamicObject bill:bills){
            List<String> landingOps = Arrays.stream(bill.getString("suspectset.landingop").replaceFirst(",", "").split(",")).collect(Collectors.toList());
            // A bill needs confirmation only if the landing operations of its own configuration
            // include the current operate key.
            if(landingOps.contains(operateKey)){
                dealId.add(bill.getLong("billid"));
            }
        }
        if (!dealId.isEmpty()){
            // Cancelling stops this run; after confirmation, closedCallBack repeats the operation.
            args.setCancel(true);
            FormOperate source = (FormOperate) args.getSource();
            IFormView view = source.getView();
            IFormView parentView = view.getViewNoPlugin(view.getFormShowParameter().getParentPageId());
            if(parentView != null){
                String entityId = parentView.getEntityId();
                if("botp_convertresult".equals(entityId)){//父界面为转换结果界面时，设置取消提示
                    args.setCancelMessage(ResManager.loadKDString("存在疑似重复记录请先确认。" , "SuspectRepeatCtrlPlugin_0", "bos-ext-tmc"));
                }
            }

            FormShowParameter parameter = new FormShowParameter();
            parameter.getCustomParams().put("billid",dealId);
            parameter.getCustomParams().put("executeOperate",operateKey);
            // billentity is taken from the first loaded row.
            parameter.getCustomParams().put("billentity",bills[0].getString("billentity"));
            String style = ParameterHelper.getAppStringParameter(TmcAppEnum.FCS.getId(), RequestContext.get().getOrgId(),"suspectconfirmstyle");
            //默认为列表样式，如果用户更改为详情，则强行使用详情
            parameter.setFormId("fcs_suspectconfirm_f7");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            boolean  existFormMeta = QueryServiceHelper.exists("bos_formmeta", new QFilter[]{new QFilter("number", "=", "fcs_supectconfirm_detail")});
            // The detail form is used only when the app parameter suspectconfirmstyle is "detail"
            // and form metadata numbered fcs_supectconfirm_detail exists; otherwise
            // fcs_suspectconfirm_f7 is kept.
            if ("detail".equals(style) && existFormMeta){
                parameter.setFormId("fcs_supectconfirm_detail");
            }
            parameter.setCloseCallBack(new CloseCallBack(this, "showConfirmFormCallBack"));
            this.getView().showForm(parameter);
        }
    }

    private void showWarningMessage(List<Long> selId){
        String warning = SuspectRepeatHelper.getMessageInfo(new HashSet<>(selId), Collections.singletonList("warning"));
        // A null message means no tip is shown.
        if (warning != null) {
            this.getView().showTipNotification(warning);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (StringUtils.equals("showConfirmFormCallBack", evt.getActionId())) {
            Object returnDataObject = evt.getReturnData();
            if(returnDataObject == null){
                return;
            }
            Map<String,Object> returnData = SerializationUtils.fromJsonString(returnDataObject.toString(),Map.class);
            // Nothing is replayed when the form returns no data, no executeOperate, or an operate
            // value of close.
            if(!returnData.containsKey("executeOperate") || "close".equals(returnData.get("operate")) ){
                return;
            }
            OperateOption option = OperateOption.create();
            String opStatus = this.getView().getPageCache().get("opBizRuleExecStatus");
            OpBizRuleExecStatus ruleExecStatus = EmptyUtil.isNoEmpty(opStatus)?SerializationUtils.fromJsonString(opStatus,OpBizRuleExecStatus.class):new OpBizRuleExecStatus();
            // Marked as passed, so the replayed operation carries status 1.
            ruleExecStatus.setSuspectRepeatCheck(1);
            option.setVariableValue("isCheck","true");
            option.setVariableValue("isStrict","false");
            option.setVariableValue("ishasright","true");
            Map<String,String> variables = SerializationUtils.fromJsonString(this.getView().getPageCache().get("opvariables"),Map.class);
            // Saved variables are applied after the three flags, so a saved variable with the same
            // key replaces that flag; opBizRuleExecStatus is set after the loop, so it always
            // holds the status built here.
            for(Map.Entry<String,String> variable:variables.entrySet()){
                option.setVariableValue(variable.getKey(),variable.getValue());
            }
            String executeOperate = (String)returnData.get("executeOperate");
            List<Long> notConfirmBillIds = (List<Long>) returnData.get("notConfirmBilllIds");
            // The confirmation form's lists of unconfirmed and auditing bill ids are passed on to
            // the operation as JSON strings in option variables.
            List<Long> auditingBillIds = (List<Long>) returnData.get("auditingBillIds");
            option.setVariableValue("opBizRuleExecStatus",SerializationUtils.toJsonString(ruleExecStatus));
            option.setVariableValue("notConfirmBilllIds",SerializationUtils.toJsonString(notConfirmBillIds));
            option.setVariableValue("auditingBillIds",SerializationUtils.toJsonString(auditingBillIds));
            // The operation runs again on this view and passes through beforeDoOperation once
            // more, this time with isCheck set to "true".
            this.getView().invokeOperation(executeOperate, option);
        }
    }
}
