/*
 * Makes workflow approval pass a suspected-duplicate confirmation first, for both single-task
 * submits and batch approvals from a task list. customEvent gathers the ids of bills whose current
 * node carries the NEED_FCS_CONFIRM_FORM marker. For a single task it reads them from the page
 * cache; for a batch it parses each process definition's BPMN. It then loads their unconfirmed
 * "landing" suspect records, and if any remain it cancels the submit and opens a modal
 * confirmation form. closedCallBack handles that form's result: it either reports pending
 * approvals or, on confirm, re-fires the single submit or batch-agrees the eligible tasks. A
 * page-cache flag set before the re-fire makes customEvent let the resubmitted event through.
 */
package kd.bos.ext.tmc.plugin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.ext.tmc.utils.commitToBe.enums.TmcAppEnum;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.ext.tmc.utils.commitToBe.helper.ParameterHelper;
import kd.bos.ext.tmc.utils.helper.SuspectRepeatHelper;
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
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.bos.workflow.api.constants.WFAuditResultTypeEnum;
import kd.bos.workflow.bpmn.converter.BpmnJsonConverter;
import kd.bos.workflow.bpmn.model.BpmnModel;
import kd.bos.workflow.bpmn.model.FlowElement;
import kd.bos.workflow.taskcenter.plugin.entity.SignInfoForBatch;
import kd.bos.workflow.taskcenter.plugin.util.SignServiceUtil;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeBatchSubmitCustomEventArgs;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgs;
import kd.bos.workflow.taskcenter.plugin.validate.BeforeSubmitCustomEventArgsClosedCallBack;

/**
 * 工作流提交前校验插件
 */
public class SuspectRepeatWorkFlowCtrlPlugin extends AbstractFormPlugin {

    /**
     * Page-cache key for the bypass flag; once closedCallBack stores "true" here, customEvent
     * returns at once for both event kinds, so the re-fired submit is not intercepted again.
     */
    private final String PAGECACHEKEY_CALLBACK = "SuspectRepeatWorkFlowCtrlPlugin_PageKey";
    /**
     * Close-callback id for the single-task path; closedCallBack compares the action id against
     * this and TASK_LIST_CALL_BACK_ID to pick the single or batch handling.
     */
    private final String CALLBACKID = "SuspectRepeatWorkFlowCtrlPlugin_Callback";
    private final String TASK_LIST_CALL_BACK_ID = "SuspectRepeatWorkFlowCtrlPlugin_Callback_TaskLsit";
    private static final Log logger = LogFactory.getLog(SuspectRepeatWorkFlowCtrlPlugin.class);
    /**
     * Key in the submit parameters whose value must equal the approve result type for the check to
     * run; other audit results pass through untouched.
     */
    private static final String WF_AUDIT_TYPE = "auditType";

    /**
     * DELIMITER splits the comma-separated task id parameter and, with PREFIX, SUFFIX and
     * QUESTION_MARK, builds the SQL "in" placeholder list, e.g. two process definitions give
     * "(?,?)".
     */
    private static final String DELIMITER = ",";

    private static final String PREFIX = "(";
    private static final String SUFFIX = ")";
    private static final String QUESTION_MARK = "?";

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // Collects business bill ids needing confirmation; an event of any other type leaves it
        // empty, so the method ends at the isEmpty check below.
        Set<Long> needConfirmIdSet = new HashSet<>(16);
        if (e instanceof BeforeSubmitCustomEventArgs) {
            String result = this.getPageCache().get(this.PAGECACHEKEY_CALLBACK);
            if (Boolean.parseBoolean(result)) {
                return;
            } else {
                BeforeSubmitCustomEventArgs be = (BeforeSubmitCustomEventArgs) e;
                Map<String, Object> submitParams = be.getSubmitParams();
                if (!submitParams.containsKey(WF_AUDIT_TYPE) ||
                        !WFAuditResultTypeEnum.approve.getValue().equals(submitParams.get(WF_AUDIT_TYPE))) {
                    return;
                }

                String bizIdentifyKey = this.getPageCache().get("bizIdentifyKey");
                logger.info("业务标识-bizIdentifyKey:" + bizIdentifyKey);
                // The single-task path relies on the marker and the bill page id already stored in
                // the page cache; the bill's primary key is cast to Long, so a non-Long key would
                // throw.
                if ("NEED_FCS_CONFIRM_FORM".equals(bizIdentifyKey)) {
                    String pageId = this.getPageCache().get("billPageId");
                    IFormView billPageView = this.getView().getViewNoPlugin(pageId);
                    IDataModel billPageModel = billPageView.getModel();
                    Long pkValue = (Long) billPageModel.getDataEntity().getPkValue();
                    needConfirmIdSet.add(pkValue);
                }
            }
        } else if (e instanceof BeforeBatchSubmitCustomEventArgs) {
            String result = this.getPageCache().get(this.PAGECACHEKEY_CALLBACK);
            if (Boolean.parseBoolean(result)) {
                return;
            }

            // Batch handling applies only to the "approve" batch operation and needs a non-empty
            // "taskids" custom parameter.
            String batchOpType = (String) this.getView().getFormShowParameter().getCustomParam("batchoptype");
            if (!"approve".equals(batchOpType)) {
                return;
            }
            String taskIds = (String) this.getView().getFormShowParameter().getCustomParam("taskids");
            if (EmptyUtil.isEmpty(taskIds)) {
                return;
            }
            // Parses "101,102" into {101, 102}; a non-numeric piece throws NumberFormatException
            // and aborts the event.
            Set<Long> taskIdSet = Arrays.stream(taskIds.split(DELIMITER)).map(Long::parseLong).collect(Collectors.toSet());
            // Only displayed tasks are considered; their process definition and node key are
            // needed to find the marker on the BPMN element.
            DynamicObjectCollection taskList = QueryServiceHelper.query("wf_task", "id,businesskey,processdefinitionid,taskdefinitionkey",
                    new QFilter[]{
                            new QFilter("id", "in", taskIdSet),
                            new QFilter("display", "=", true)
                    });
            if (EmptyUtil.isEmpty(taskList)) {
                return;
            }
            this.processNeedConfirmIdSet(taskList, needConfirmIdSet);
        }

        if (needConfirmIdSet.isEmpty()) {
            return;
        }
        // Selects suspect records for the collected bills that are still unconfirmed and use
        // landing control.
        QFilter qFilter = new QFilter("billid", "in", needConfirmIdSet);
        qFilter.and("confirm", "=", false);
        qFilter.and("ctrltype", "=", "landing");
        DynamicObject[] suspectBills = BusinessDataServiceHelper.load("fcs_suspectbill",
                "id,suspectset.landingop,billid,billentity,suspectentry.suspectbillid,suspectentry.suspectbillentity",
                qFilter.toArray());
        if (EmptyUtil.isNoEmpty(suspectBills)) {
            // The helper, given the same filter, drops suspect records it treats as invalid, so
            // only the remaining ones decide whether the submit is blocked.
            suspectBills = SuspectRepeatHelper.deleteInValidSuspectbill(qFilter, suspectBills);
        }
        Set<Long> dealids = Arrays.stream(suspectBills).map(s -> s.getLong("billid")).collect(Collectors.toSet());
        // The warning is computed before checking dealids because it is shown in both branches:
        // beside the confirmation form, or on the parent view when nothing blocks.
        String warning = SuspectRepeatHelper.getMessageInfo(dealids, Collections.singletonList("warning"));

        if (!dealids.isEmpty()) {
            logger.info("dealids" + dealids);
            String callBackId = "";
            // Cancelling the submit here is what stops approval; the callback id chosen tells
            // closedCallBack whether to re-fire a single submit or batch-agree tasks.
            if (e instanceof BeforeSubmitCustomEventArgs) {
                callBackId = CALLBACKID;
                ((BeforeSubmitCustomEventArgs) e).setCancel(true);
            } else {
                callBackId = TASK_LIST_CALL_BACK_ID;
                ((BeforeBatchSubmitCustomEventArgs) e).setCancel(true);
            }

            Set<String> billEntitySet = Arrays.stream(suspectBills).map(s -> s.getString("billentity")).collect(Collectors.toSet());
            // Mixed bill entity types stop with a tip and no form, while the submit stays
            // cancelled; this check also makes suspectBills[0] representative below.
            if (billEntitySet.size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择相同种类的单据进行批量处理。",
                        "CAS-P-880355", "bos-ext-tmc"));
                return;
            }
            FormShowParameter parameter = new FormShowParameter();

            // The org-level "suspectconfirmstyle" parameter selects the detail form only when it
            // is "detail" and that form's metadata exists; otherwise the f7 form set just below is
            // kept.
            String style = ParameterHelper.getAppStringParameter(TmcAppEnum.FCS.getId(), RequestContext.get().getOrgId(), "suspectconfirmstyle");
            //单据展示
            parameter.setFormId("fcs_suspectconfirm_f7");
            parameter.getOpenStyle().setShowType(ShowType.Modal);
            boolean existFormMeta = QueryServiceHelper.exists("bos_formmeta", new QFilter[]{new QFilter("number", "=", "fcs_supectconfirm_detail")});
            if (!"detail".equals(style) || !existFormMeta) {
                parameter.setFormId("fcs_suspectconfirm_f7");
            } else {
                parameter.setFormId("fcs_supectconfirm_detail");
            }
            // The confirmation form receives the blocked bill ids, the "workflow" mode and the
            // single bill entity type.
            parameter.setCustomParam("billid", dealids);
            parameter.setCustomParam("executeOperate", "workflow");

            parameter.getCustomParams().put("billentity", suspectBills[0].getString("billentity"));
            // Routes the form's close to closedCallBack with the chosen callback id.
            parameter.setCloseCallBack(new CloseCallBack(this, callBackId));
            this.getView().showForm(parameter);
            if (warning != null) {
                this.getView().showTipNotification(warning);
            }
        } else if (warning != null) {
            IFormView parentView = this.getView().getParentView();
            if (parentView != null) {
                parentView.showTipNotification(warning);
            }
        }
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        if (null == e) {
            return;
        }
        String callBackId = e.getActionId();
        if (this.CALLBACKID.equals(callBackId) || TASK_LIST_CALL_BACK_ID.equals(callBackId)) {
            Object returnDataObject = e.getReturnData();
            if (null == returnDataObject) {
                return;
            }
            // The return data arrives as JSON text and is parsed into a map keyed by
            // "auditingBillIds", "operate", "notConfirmBilllIds" and "allSuspectBilllIds".
            Map<String, Object> returnData = SerializationUtils.fromJsonString(returnDataObject.toString(), Map.class);
            //存在待审批的单据
            List<Long> auditingBillIds = (List<Long>) returnData.get("auditingBillIds");
            // Pending approvals block submission: the batch path notifies the parent view and
            // closes this view, while the single path only shows the tip here.
            if (EmptyUtil.isNoEmpty(auditingBillIds)) {
                if (TASK_LIST_CALL_BACK_ID.equals(callBackId)) {
                    this.getView().getParentView().showTipNotification(ResManager.loadKDString("疑似重复确认审批中。",
                            "SuspectRepeatCtrlAction_2", "bos-ext-tmc", new Object[]{}));
                    this.getView().close();
                } else {
                    this.getView().showTipNotification(ResManager.loadKDString("疑似重复确认审批中。",
                            "SuspectRepeatCtrlAction_2", "bos-ext-tmc", new Object[]{}));
                }
                return;
            }

            if ("confirm".equals(returnData.get("operate"))) {
                if (this.CALLBACKID.equals(callBackId)) {
                    // Builds a callback event with doSubmitTask set; the bypass flag is stored
                    // before firing so customEvent, reached again through the proxy, returns early
                    // instead of reopening the form.
                    BeforeSubmitCustomEventArgsClosedCallBack args = new BeforeSubmitCustomEventArgsClosedCallBack(this.getView(), null, null, null);
                    args.setDoSubmitTask(true);
                    this.getPageCache().put(this.PAGECACHEKEY_CALLBACK, "true");
                    FormViewPluginProxy proxy = this.getView().getService(FormViewPluginProxy.class);
                    proxy.fireCustomEvent(args);
                } else {
                    // The batch path agrees tasks directly instead of re-firing; it starts from
                    // the task ids collected from this view as not needing a signature.
                    SignInfoForBatch signInfoForBatch = SignServiceUtil.collectionData(this.getView());
                    List<Long> taskIds = signInfoForBatch.getNoSignTaskIds();
                    if (EmptyUtil.isEmpty(taskIds)) {
                        return;
                    }
                    List<Long> notConfirmBillIds = (List<Long>) returnData.get("notConfirmBilllIds");
                    List<Long> allSuspectBillIds = (List<Long>) returnData.get("allSuspectBilllIds");
                    List<Long> needSubmitTaskIds = null;
                    // When both id lists are present, tasks whose business key is an unconfirmed
                    // bill are dropped; e.g. tasks 1 (bill 10) and 2 (bill 20) with unconfirmed
                    // [20] leave [1]. Otherwise all collected task ids are submitted.
                    if (EmptyUtil.isNoEmpty(allSuspectBillIds) && EmptyUtil.isNoEmpty(notConfirmBillIds)) {
                        DynamicObjectCollection taskList = QueryServiceHelper.query("wf_task", "id,businesskey",
                                new QFilter[]{
                                        new QFilter("id", "in", taskIds),
                                        new QFilter("display", "=", true)
                                });
                        if (EmptyUtil.isEmpty(taskList)) {
                            return;
                        }
                        needSubmitTaskIds = taskList.stream().
                                filter(task -> EmptyUtil.isNoEmpty(task.getString("businesskey"))).
                                filter(task -> !new HashSet<>(notConfirmBillIds).contains(Long.parseLong(task.getString("businesskey")))).
                                map(task -> task.getLong("id")).collect(Collectors.toList());
                    } else {
                        needSubmitTaskIds = taskIds;
                    }
                    if (EmptyUtil.isEmpty(needSubmitTaskIds)) {
                        return;
                    }
                    //批量提交
                    String msgApprovalRes = WorkflowServiceHelper.batchAgreeTaskWithUserId(needSubmitTaskIds,
                            this.getModel().getDataEntity().getLocaleString("msg_approval"), RequestContext.get().getCurrUserId());
                    if (EmptyUtil.isNoEmpty(msgApprovalRes)) {
                        // The result is JSON; an empty or unparsable-to-empty map ends handling
                        // with no message.
                        Map<String, Object> approvalResMap = SerializationUtils.fromJsonString(msgApprovalRes, Map.class);
                        if (approvalResMap == null || approvalResMap.isEmpty()) {
                            return;
                        }
                        Boolean success = (Boolean) approvalResMap.get("success");
                        // On success the parent view is told, refreshed and this view closed.
                        if (success != null && success.booleanValue()) {
                            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("批量同意成功。",
                                    "SuspectRepeatCtrlAction_3", "bos-ext-tmc", new Object[]{}));
                            this.getView().getParentView().invokeOperation("refresh");
                            this.getView().close();
                        } else {
                            logger.info("[SuspectRepeatWorkFlowCtrlPlugin]批量审批任务失败，批量审批结果：{}", msgApprovalRes);
                            String msg = (String) approvalResMap.get("message");
                            String result = (String) approvalResMap.get("result");
                            // On failure "result" is preferred over "message"; if both are empty
                            // nothing is shown and this view stays open.
                            if (EmptyUtil.isNoEmpty(result) || EmptyUtil.isNoEmpty(msg)) {
                                this.getView().getParentView().showErrorNotification(EmptyUtil.isNoEmpty(result) ? result : msg);
                                this.getView().getParentView().invokeOperation("refresh");
                                this.getView().close();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Fills needConfirmIdSet with the business keys of tasks whose BPMN node has the
     * NEED_FCS_CONFIRM_FORM marker, reading each distinct process definition's model once.
     */
    private void processNeedConfirmIdSet(DynamicObjectCollection taskList,
                                         Set<Long> needConfirmIdSet) {
        // Grouping by process definition means the BPMN JSON is loaded and parsed once per
        // definition, not once per task.
        Map<Long, List<DynamicObject>> processDefIdAndTaskMap = taskList.stream().collect(
                Collectors.groupingBy(task -> task.getLong("processdefinitionid")));
        StringJoiner stringJoiner = new StringJoiner(DELIMITER, PREFIX, SUFFIX);
        // One placeholder per distinct definition id; the parameter array comes from the same
        // unchanged keySet, so placeholders and values line up in count and order.
        processDefIdAndTaskMap.keySet().forEach(key -> stringJoiner.add(QUESTION_MARK));
        // The DataSet is closed by try-with-resources even if iteration fails.
        try (
                DataSet dataSet = DB.queryDataSet(
                        this.getClass().getSimpleName() + "_QueryWfGebyTeArray",
                        DBRoute.workflow,
                        "select twp.fid as id,twg.fcontent as content from t_wf_gebytearray twg "
                                + "left join t_wf_procdef twp on twg.fid = twp.fresourceid "
                                + "where twp.fid in " + stringJoiner
                        , processDefIdAndTaskMap.keySet().toArray())
        ) {
            //主键--bpmnjson
            ObjectMapper objectMapper = new ObjectMapper();
            while (dataSet.hasNext()) {
                // Each row is handled in its own try, so a bad BPMN document or business key is
                // logged and only that row's remaining tasks are skipped.
                try {
                    Row r = dataSet.next();
                    String contentJson = r.getString("content");
                    long id = r.getLong("id");
                    JsonNode jsonNode = objectMapper.readTree(contentJson);
                    BpmnModel bpmnModel = new BpmnJsonConverter().convertToBpmnModel(jsonNode);
                    // The map is keyed by Long; the primitive id is boxed for the lookup, and a
                    // definition without tasks is skipped.
                    List<DynamicObject> tasks = processDefIdAndTaskMap.get(id);
                    if (EmptyUtil.isEmpty(tasks)) {
                        continue;
                    }
                    for (DynamicObject task : tasks) {
                        String taskDefKey = task.getString("taskdefinitionkey");
                        if (EmptyUtil.isEmpty(taskDefKey)) {
                            continue;
                        }
                        // The task definition key names the node in the BPMN model; tasks without
                        // a key or a matching element are skipped.
                        FlowElement flowElement = bpmnModel.getFlowElement(taskDefKey);
                        if (flowElement == null) {
                            continue;
                        }
                        String bizIdentifyKey = flowElement.getBizIdentifyKey();
                        if ("NEED_FCS_CONFIRM_FORM".equals(bizIdentifyKey)) {
                            String businessKey = task.getString("businesskey");
                            if (EmptyUtil.isNoEmpty(businessKey)) {
                                // The business key is taken as the bill id; a non-numeric key
                                // throws and is caught by the row-level handler.
                                needConfirmIdSet.add(Long.parseLong(businessKey));
                            }
                        }
                    }
                } catch (Exception ex) {
                    logger.error("ProcessNeedConfirmIdSet Get Flow Element Error", ex);
                }
            }
        }
    }
}
