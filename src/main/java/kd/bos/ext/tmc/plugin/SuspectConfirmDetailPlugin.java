/*
 * Runs a two-step dialog in which the user picks suspected-duplicate business bills to confirm,
 * accepts a disclaimer, and then confirms them with submit or audit, returning the outcome to the
 * parent page as JSON. On creation it reads the bill ids and entity from the show parameters and
 * builds one card row per bill with its main org, its audit requirement and any confirm bill in
 * status A or B. It also loads the disclaimer and embeds the fcs_suspectconfirm form in a panel.
 * The continue operation warns about selected bills that already have such a confirm bill, and the
 * page cache carries the reduced selection through the dialog callback while the operation runs
 * again. Submit and audit then split the ids into unconfirmed and auditing sets for the parent,
 * and closing the form without them returns a simpler split.
 */
package kd.bos.ext.tmc.plugin;

import com.alibaba.fastjson.JSONArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.param.AppParam;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.ext.tmc.utils.helper.SuspectConfirmHelper;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.Wizard;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class SuspectConfirmDetailPlugin extends AbstractFormPlugin {

    private static final Log logger = LogFactory.getLog(SuspectConfirmDetailPlugin.class);

    /**
     * Columns requested from the suspect data query: id feeds supectbillid_tag, billid groups rows
     * per business bill, billno becomes the row's bill number and suspectset.mainorgfield names
     * the bill's main-org field.
     */
    private static final String SELECTFIELDS = "id,billno,billid,suspectset.number,suspectset.mainorgfield";

    /**
     * Key of the panel that hosts the embedded fcs_suspectconfirm form.
     */
    private static final String DETAIL_FLEXPANELAP = "detailflexpanelap";

    // 回调标识id
    private static final String CALLBACKID = "existAuditingConfirmBills";

    /**
     * Page-cache key holding the comma-joined selected ids left after dropping bills with an open
     * confirm bill. Its presence also tells beforeDoOperation to skip the duplicate check when the
     * operation runs again.
     */
    private static final String CANCONTINUE_SELECTEDID = "canContinueSelectedId";

    @Override
    public void afterCreateNewData(EventObject e) {
        // Warn tips start as the confirm-step text and are switched to the sign-step text once the
        // user continues.
        this.getModel().setValue("warntips", SuspectConfirmHelper.getConfirmWarnTips());
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        JSONArray billIds = (JSONArray) formShowParameter.getCustomParam("billid");
        String billentity = (String) formShowParameter.getCustomParam("billentity");
        // Without both the entity and the id list nothing is built, so the entry stays empty and
        // the embedded form is not opened.
        if (EmptyUtil.isNoEmpty(billentity) && billIds != null) {
            // Each element is parsed from its toString form, so numeric and string entries are
            // both accepted and duplicates collapse. fillEntry below narrows this set in place to
            // ids that have suspect rows.
            Set<Long> billIdSet = billIds.stream().mapToLong(s -> Long.parseLong(s.toString())).boxed().collect(Collectors.toSet());
            // 获取实际可确认的数据
            DynamicObjectCollection suspectBills = SuspectConfirmHelper.getRealSuspectDatas(billentity, billIdSet, SELECTFIELDS);
            // 填充字段
            fillEntry(billentity, billIdSet, suspectBills);
            // 设置免责声明内容
            setDisclaimer();
            // supectbillid_tag records the ids of the suspect rows themselves, not of the business
            // bills. For example, rows 11 and 12 give "11,12" in set order.
            Set<Object> suspectBillIds = suspectBills.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
            String suspectBillIdsString = suspectBillIds.stream().map(Object::toString).collect(Collectors.joining(","));
            this.getModel().setValue("supectbillid_tag", suspectBillIdsString);
            // The embedded form gets the full original id array, not the narrowed set.
            FormShowParameter parameter = new FormShowParameter();
            // 给嵌入的疑似确认页面传单据id
            parameter.getCustomParams().put("billid", billIds);
            parameter.getCustomParams().put("billentity", billentity);
            parameter.getCustomParams().put("supectbillids", suspectBillIdsString);
            parameter.setFormId("fcs_suspectconfirm");
            // InContainer with the target key places the form inside this page's panel instead of
            // a separate window.
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(DETAIL_FLEXPANELAP);
            this.getView().showForm(parameter);
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The continue button is usable only once a selection exists. Submit and audit stay hidden
        // until the continue step reveals one of them.
        this.getView().setEnable(checkSelected(), "btnconfirmandcontinue");
        this.getView().setVisible(Boolean.FALSE, "btnconfirmandsubmit", "btnconfirmandaudit");
        String mainText = (String) getModel().getValue("maintext");
        // agree can be ticked only when a disclaimer text was loaded, so with no matching
        // disclaimer config the confirm buttons are never enabled through agree.
        this.getView().setEnable(EmptyUtil.isNoEmpty(mainText), "agree");

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String key = e.getProperty().getName();
        Boolean agree;

        switch (key) {
            case "agree":
                // Ticking or clearing agree enables or disables both confirm buttons together;
                // only one of them is shown after continue.
                agree = (Boolean) this.getModel().getValue("agree");
                getView().setEnable(agree, "btnconfirmandsubmit", "btnconfirmandaudit");
                break;
            // Keeps the continue button in step with the selection as it changes.
            case "selectdataid_tag":
                this.getView().setEnable(checkSelected(), "btnconfirmandcontinue");
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();

        DynamicObjectCollection bizCardEntry;
        Map<Long, String> auditingBills;
        Map<Long, String> auditingConfirmBills;
        List<String> selectedButExistAuditingBillnos;
        switch (operateKey) {
            case "confirmandcontinue":
                // 选择继续确认时，校验选中的单据是否存在重复的确认中的疑似确认单据
                // 弹窗时在点击继续选择时，缓存中已有对应检验判断的返回值所以再不在此校验

                if (getView().getPageCache().getAll().containsKey(CANCONTINUE_SELECTEDID)) {
                    break;
                }
                bizCardEntry = this.getModel().getEntryEntity("bizcardentry");
                // Both maps are keyed by business bill id and cover only rows flagged
                // existauditingbill. Collectors.toMap would throw on a repeated id, which
                // fillEntry avoids by adding one row per id.
                auditingBills = bizCardEntry.stream()
                        .filter(s -> s.getBoolean("existauditingbill"))
                        .collect(Collectors.toMap(s -> s.getLong("bizbillid"), s -> s.getString("bizbillno")));

                auditingConfirmBills = bizCardEntry.stream()
                        .filter(s -> s.getBoolean("existauditingbill"))
                        .collect(Collectors.toMap(s -> s.getLong("bizbillid"), s -> s.getString("confirmbillno")));

                // selectdataid_tag must be non-empty here, because parsing an empty string throws
                // NumberFormatException. The continue button is enabled only when it has a value,
                // and the rerun leaves the switch before this point.
                String selectDataIdStr = (String) getModel().getValue("selectdataid_tag");
                Set<Long> selectDataIds = Arrays.stream(selectDataIdStr.split(","))
                        .map(Long::parseLong)
                        .collect(Collectors.toSet());
                Set<Long> auditingBillIds = auditingBills.keySet();
                // 找出选择的bizbillId中存在审批中的确认单据
                Set<Long> selectedButExistAuditingBillIds = selectDataIds.stream()
                        .filter(auditingBillIds::contains)
                        .collect(Collectors.toSet());
                // Example: with bills 1, 2 and 3 selected and only bill 2 flagged, the message
                // lists bill 2 with its confirm bill number, and "1,3" (in set order) is cached
                // for the rerun.
                if (EmptyUtil.isNoEmpty(selectedButExistAuditingBillIds)) {
                    selectedButExistAuditingBillnos = new ArrayList<>(selectedButExistAuditingBillIds.size());
                    selectedButExistAuditingBillIds.forEach(id ->
                        {
                            // Builds one line per conflicting bill from its business bill number
                            // and the first open confirm bill number that fillEntry stored.
                            String detail = ResManager.loadKDString("%1$s（疑似重复落地确认单：%2$s）",
                                    "SuspectConfirmDetailPlugin_1",
                                    "bos-ext-tmc",
                                    auditingBills.get(id),
                                    auditingConfirmBills.get(id));
                            selectedButExistAuditingBillnos.add(detail);
                        }
                    );

                    // 弹窗可继续确认的单据
                    selectDataIds.removeAll(auditingBillIds);
                    // The callback id routes the dialog result to confirmCallBack below.
                    ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CALLBACKID, this);
                    String message = ResManager.loadKDString("以下确认的数据已在疑似确认审批中，请知悉。",
                            "SuspectConfirmDetailPlugin_0",
                            "bos-ext-tmc");
                    getView().showConfirm(message,  String.join("\n", selectedButExistAuditingBillnos),
                            MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBack);

                    selectDataIds.removeAll(auditingBillIds);
                    String canContinueSelectedIdsStr = selectDataIds.stream()
                            .map(String::valueOf)
                            .collect(Collectors.joining(","));
                    // If every selected bill was flagged, an empty string is cached. The rerun
                    // then clears the selection and afterDoOperation closes the form.
                    this.getView().getPageCache().put(CANCONTINUE_SELECTEDID, canContinueSelectedIdsStr);
                    // Cancelling stops this pass, so the step does not advance until the user
                    // answers the dialog.
                    args.setCancel(true);
                }

                break;
            case "confirmandsubmit":
            case "confirmandaudit":
                // The confirm operations receive the business bill entity as an option variable
                // named bizbillentity.
                String billentity = (String) this.getView().getFormShowParameter().getCustomParam("billentity");
                OperateOption option = op.getOption();
                option.setVariableValue("bizbillentity", billentity);
                break;
            default:
                break;
        }

    }

    /**
     * 查询后弹窗回调
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        String callBackId = messageBoxClosedEvent.getCallBackId();
        MessageBoxResult res = messageBoxClosedEvent.getResult();

        // Only the dialog raised in beforeDoOperation is handled here.
        if (CALLBACKID.equals(callBackId)) {
            if (MessageBoxResult.Yes.equals(res)) {
                // The reduced selection replaces selectdataid_tag before the operation is invoked
                // again, so the later steps act only on bills without an open confirm bill.
                String canContinueSelectedIdsStr = this.getView().getPageCache().get(CANCONTINUE_SELECTEDID);
                getModel().setValue("selectdataid_tag", canContinueSelectedIdsStr);
                getView().invokeOperation("confirmandcontinue");
            }

            // The entry is removed whatever the answer, so a later press of continue runs the
            // duplicate check again.
            getView().getPageCache().remove(CANCONTINUE_SELECTEDID);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {

        String operateKey = args.getOperateKey();

        switch (operateKey) {
            case "confirmandcontinue":
                String selectDataIdStr = (String) getModel().getValue("selectdataid_tag");
                // If the selection is empty at this point, for example after the dialog dropped
                // every selected bill, the form closes and beforeClosed reports back to the
                // parent.
                if (EmptyUtil.isNoEmpty(selectDataIdStr)) {
                    Tab tabap = getControl("tabap");
                    tabap.activeTab("disclaimertap");

                    this.getView().setVisible(Boolean.FALSE, "btnconfirmandcontinue");
                    this.getView().setVisible(existNeedAuditBill(), "btnconfirmandsubmit");
                    // 没有需要审核的单据时显示确认并审核按钮，否则显示确认并提交按钮
                    this.getView().setVisible(!existNeedAuditBill(), "btnconfirmandaudit");
                    // The visible button stays disabled until agree is ticked, which
                    // propertyChanged handles.
                    this.getView().setEnable(Boolean.FALSE, "btnconfirmandsubmit", "btnconfirmandaudit");

                    Wizard wizard = this.getControl("wizardap");
                    // Moves the wizard to step index 1 while the disclaimer tab is shown.
                    Map<String, Object> currentStepMap = Collections.singletonMap("currentStep", 1);
                    wizard.setWizardCurrentStep(currentStepMap);
                    this.getModel().setValue("warntips", SuspectConfirmHelper.getSignWarnTips());
                } else {
                    this.getView().close();
                }
                break;
            case "confirmandsubmit":
                // Each confirm operation hands its id split to the parent and closes the form.
                confirmAndSubmitReturnDataToParentView();
                break;
            case "confirmandaudit":
                confirmAndAuditReturnDataToParentView();
                break;
            default:
                break;
        }

    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {

        super.beforeClosed(e);
        // The two confirm helpers set operate to confirm before closing, so this branch runs only
        // when the form is closed another way, such as the empty-selection close after continue.
        String operate = this.getView().getPageCache().get("operate");
        // 当operate不为confirm时，即关闭确认界面，向父页面传递剩余的数据
        if (!"confirm".equals(operate)) {
            Map<String, Object> returnData = new HashMap<>(16);
            DynamicObjectCollection entrys = this.getModel().getEntryEntity("bizcardentry");
            // The full id list is read again from the show parameters, so ids that fillEntry
            // dropped for lacking suspect rows count as not confirmed here.
            JSONArray billIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("billid");
            Set<Long> billIdSet = billIds.stream()
                    .mapToLong(s -> Long.parseLong(s.toString()))
                    .boxed()
                    .collect(Collectors.toSet());

            // Example: ids 1, 2 and 3 with row 2 flagged give notConfirmBilllIds 1,3 and
            // auditingBillIds 2.
            Set<Long> existAuditingBillIds = entrys.stream()
                    .filter(s -> s.getBoolean("existauditingbill"))
                    .map(s -> s.getLong("bizbillid"))
                    .collect(Collectors.toSet());

            // 剩余数据（不存在审批中的确认单数据）
            billIdSet.removeAll(existAuditingBillIds);
            returnData.put("notConfirmBilllIds", billIdSet);
            returnData.put("auditingBillIds", existAuditingBillIds);
            returnDataToParentView(returnData);
        }

    }

    /**
     * 确认并提交操作后向主页面传参
     */
    private void confirmAndSubmitReturnDataToParentView() {
        DynamicObjectCollection entrys = this.getModel().getEntryEntity("bizcardentry");
        Map<String, Object> returnData = new HashMap<>(16);
        Set<Long> auditingBillIds;

        JSONArray billIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("billid");
        Set<Long> billIdSet = billIds.stream().mapToLong(s -> Long.parseLong(s.toString())).boxed().collect(Collectors.toSet());
        String selectDataIdStr = (String) this.getModel().getValue("selectdataid_tag");
        Set<Long> selectDataIds = Arrays.stream(selectDataIdStr.split(","))
                .map(Long::parseLong)
                .collect(Collectors.toSet());
        // After this removal billIdSet holds the unselected ids. They are copied to
        // noSelectDataIds before the next step narrows billIdSet.
        billIdSet.removeAll(selectDataIds);
        Set<Long> noSelectDataIds = new HashSet<>(billIdSet);

        // 留下剩余数据（不存在审批中的确认单据）
        Set<Long> noExistAuditingBillIds = entrys.stream()
                .filter(s -> !s.getBoolean("existauditingbill"))
                .map(s -> s.getLong("bizbillid"))
                .collect(Collectors.toSet());
        // Keeps only unselected ids whose row has no open confirm bill. Ids with no row at all are
        // dropped as well.
        billIdSet.retainAll(noExistAuditingBillIds);

        // 留下选择且需要审核的单据
        auditingBillIds = new HashSet<>(16);
        Set<Long> needAuditBillIds = entrys.stream()
                .filter(s -> s.getBoolean("needaudit"))
                .map(s -> s.getLong("bizbillid"))
                .collect(Collectors.toSet());
        // 需要审核的单据id
        selectDataIds.retainAll(needAuditBillIds);
        // Selected ids whose org requires audit join the auditing set.
        auditingBillIds.addAll(selectDataIds);

        // 留下存在审批中的确认单据
        Set<Long> existAuditingBillIds = entrys.stream()
                .filter(s -> s.getBoolean("existauditingbill"))
                .map(s -> s.getLong("bizbillid"))
                .collect(Collectors.toSet());
        // Unselected ids that already have an open confirm bill are also reported as auditing.
        // Example: ids 1 to 4, with 1 and 2 selected, row 2 needing audit, row 3 flagged and row 4
        // neither, give notConfirmBilllIds 4 and auditingBillIds 2,3.
        noSelectDataIds.retainAll(existAuditingBillIds);
        auditingBillIds.addAll(noSelectDataIds);
        returnData.put("operate", "confirm");
        returnData.put("notConfirmBilllIds", billIdSet);
        returnData.put("auditingBillIds", auditingBillIds);
        returnDataToParentView(returnData);
        // Setting operate to confirm before the close makes beforeClosed skip its own return.
        this.getView().getPageCache().put("operate", "confirm");
        this.getView().close();
    }


    /**
     * 确认并审核操作后向主页面传参
     */
    private void confirmAndAuditReturnDataToParentView() {

        DynamicObjectCollection bizCardEntry;
        Set<Long> auditingBills;

        Map<String, Object> returnData = new HashMap<>(16);

        // 选中的单据id
        String selectDataIdStr = (String) this.getModel().getValue("selectdataid_tag");
        Set<Long> selectDataIds = Arrays.stream(selectDataIdStr.split(","))
                .map(Long::parseLong)
                .collect(Collectors.toSet());
        // 从所有单据中移除选中的单据，剩余的是未选中的单据
        JSONArray billIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("billid");
        Set<Long> billIdSet = billIds.stream().mapToLong(s -> Long.parseLong(s.toString())).boxed().collect(Collectors.toSet());
        billIdSet.removeAll(selectDataIds);

        // 再剔除存在审批中确认单的单据，剩余的是未确认的单据
        bizCardEntry = this.getModel().getEntryEntity("bizcardentry");
        auditingBills = bizCardEntry.stream()
                .filter(s -> s.getBoolean("existauditingbill"))
                .map(s -> s.getLong("bizbillid"))
                .collect(Collectors.toSet());
        // Example: ids 1 to 4, with 1 and 2 selected and row 3 flagged, give notConfirmBilllIds 4
        // and auditingBillIds 3.
        billIdSet.removeAll(auditingBills);

        returnData.put("operate", "confirm");
        returnData.put("notConfirmBilllIds", billIdSet);
        // Unlike the submit path, only removals are applied here, so ids without a row stay in
        // notConfirmBilllIds. auditingBillIds holds every flagged row, selected or not.
        returnData.put("auditingBillIds", auditingBills);
        returnDataToParentView(returnData);
        this.getView().getPageCache().put("operate", "confirm");
        this.getView().close();
    }

    /**
     * 判断分录中是否有需要审核的单据
     */
    private boolean existNeedAuditBill() {
        DynamicObjectCollection bizCardEntry = this.getModel().getEntryEntity("bizcardentry");
        // Returns false when the entry is empty.
        return bizCardEntry.stream()
                .anyMatch(r -> r.getBoolean("needaudit"));
    }

    /**
     * 判断是否已选择确认数据
     */
    private boolean checkSelected() {
        String selectDataId = (String) this.getModel().getValue("selectdataid_tag");
        return EmptyUtil.isNoEmpty(selectDataId);
    }

    private void returnDataToParentView(Map<String, Object> returnData) {
        // Every result carries the caller's executeOperate value back unchanged, plus the full
        // original billid array as allSuspectBilllIds.
        returnData.put("executeOperate", this.getView().getFormShowParameter().getCustomParam("executeOperate"));
        returnData.put("allSuspectBilllIds", this.getView().getFormShowParameter().getCustomParam("billid"));
        // The parent receives a JSON string rather than the map itself.
        this.getView().returnDataToParent(SerializationUtils.toJsonString(returnData));
        logger.info("返回的疑似重复data：" + returnData);
    }

    private void setDisclaimer() {
        // 设置免责声明
        QFilter qFilter = new QFilter("billentity", "=", "fcs_suspectconfirmbill");
        // Any language other than zh_CN falls back to the en_US disclaimer.
        Lang language = RequestContext.get().getLang();
        if (Lang.zh_CN.equals(language)) {
            qFilter.and("language", "=", Lang.zh_CN.toString());
        } else {
            qFilter.and("language", "=", Lang.en_US.toString());
        }
        // Configs are ordered by version descending, and the first value the returned map yields
        // is used. An empty result leaves maintext and disclaimer unset.
        Map<Object, DynamicObject> configMap = BusinessDataServiceHelper.loadFromCache("bd_disclaimer_config",
                "id,maintext",
                new QFilter[]{qFilter},
                "version desc");
        if (!configMap.isEmpty()) {
            DynamicObject config = configMap.values().stream().findFirst().get();
            getModel().setValue("maintext", config.getString("maintext"));
            getModel().setValue("disclaimer", config.getLong("id"));
        }

    }

    private void fillEntry(String billentity, Set<Long> billIdSet, DynamicObjectCollection suspectBills) {

        long currentOrgId;
        Map<Long, DynamicObject> billIdToBills;
        Set<Long> orgIds;
        String appId;
        AppParam appParam;
        Boolean needaudit;
        Map<String, Map<String, Object>> appParams;
        Map<Long, List<DynamicObject>> bizBillMap;
        Map<Long, List<String>> suspectConfirmBillMap;
        Map<Long, Boolean> needAuditMap;

        // Groups suspect rows by the business bill id they point to. One bill may have several
        // suspect rows, and the first of them supplies the bill number.
        bizBillMap = suspectBills.stream().collect(Collectors.groupingBy(s -> s.getLong("billid")));
        // Only bills that still have confirmable suspect rows get a row. The main-org field is
        // read from the first of them and used for all of them.
        billIdSet.retainAll(bizBillMap.keySet());
        // Because retainAll works on the caller's set, afterCreateNewData sees the narrowed ids
        // too. If nothing is left, the method returns before the entry is cleared.
        if (billIdSet.isEmpty()) {
            return;
        }
        Long id = billIdSet.iterator().next();
        String mainOrgField = bizBillMap.get(id).get(0).getString("suspectset.mainorgfield");
        // The current org is the fallback for bills with no main org value and is added to the
        // parameter lookup.
        currentOrgId = RequestContext.get().getOrgId();


        // Confirm bills in status A or B for these business bills mark a row as existauditingbill.
        // When a bill has several, the first billno in query order is shown.
        DynamicObjectCollection suspectConfirmBills = QueryServiceHelper.query("fcs_suspectconfirmbill",
                "id,billno,bizbillid",
                new QFilter[]{new QFilter("bizbillid", "in", billIdSet)
                        .and("bizbillentity", "=", billentity)
                        .and("billstatus", "in", Arrays.asList("A", "B"))});
        suspectConfirmBillMap = suspectConfirmBills.stream().collect(Collectors.groupingBy(s -> s.getLong("bizbillid"),
                Collectors.mapping(s -> s.getString("billno"), Collectors.toList())));
        Set<Long> existConfirmBillBizBillIds = suspectConfirmBills.stream().map(s -> s.getLong("bizbillid")).collect(Collectors.toSet());
        DynamicObjectCollection bizCardEntry = this.getModel().getEntryEntity("bizcardentry");
        bizCardEntry.clear();
        if (EmptyUtil.isNoEmpty(mainOrgField)) {
            // 通过业务数据获取业务主体信息，获取单据主组织字段内容
            String selectedFields = String.format("id,%s.id %s", mainOrgField, mainOrgField);
            DynamicObjectCollection bizBills = QueryServiceHelper.query(billentity,
                    selectedFields,
                    new QFilter[]{new QFilter("id", "in", billIdSet)});
            // toMap relies on one row per id, which the id filter gives.
            billIdToBills = bizBills.stream().collect(Collectors.toMap(s -> s.getLong("id"), v -> v));
            // Bills with an empty main org add nothing here; the current org is added so that the
            // fallback lookup finds its parameter.
            orgIds = bizBills.stream().filter(s -> EmptyUtil.isNoEmpty(s.getLong(mainOrgField))).map(s -> s.getLong(mainOrgField)).collect(Collectors.toSet());
            orgIds.add(currentOrgId);

            // 判断组织的审核参数
            appId = AppMetadataCache.getAppInfo("fcs").getId();
            // Loads parameter set "08" of the fcs app for all collected orgs in one cached call.
            appParam = new AppParam(null, appId, "08", new ArrayList<>(orgIds), 0L, 0L);
            appParams = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParam, new ArrayList<>(orgIds));
            needAuditMap = new HashMap<>(orgIds.size());
            // Each org's landapproval value becomes needaudit. The keys come back as strings and
            // are parsed to Long to match the org ids.
            for (Map.Entry<String, Map<String, Object>> params : appParams.entrySet()) {
                String orgId = params.getKey();
                Map<String, Object> value = params.getValue();
                needaudit = (Boolean) value.get("landapproval");
                needAuditMap.put(Long.valueOf(orgId), needaudit);
            }
            // One row per remaining id. Each id must be found in billIdToBills.
            for (Long billId : billIdSet) {
                DynamicObject row = bizCardEntry.addNew();
                DynamicObject bill = billIdToBills.get(billId);
                // The same empty check chooses the org for both orgid and needaudit, so the two
                // always agree. An org missing from the parameters yields null for needaudit.
                Long mainOrgId = bill.getLong(mainOrgField);
                row.set("bizbillno", bizBillMap.get(billId).get(0).getString("billno"));
                row.set("bizbillid", billId);
                row.set("orgid", EmptyUtil.isNoEmpty(mainOrgId) ? mainOrgId : currentOrgId);
                row.set("needaudit", EmptyUtil.isNoEmpty(mainOrgId) ? needAuditMap.get(mainOrgId) : needAuditMap.get(currentOrgId));
                row.set("existauditingbill", existConfirmBillBizBillIds.contains(billId));
                List<String> confirmBillnos = suspectConfirmBillMap.get(billId);
                // An empty string marks a row without an open confirm bill.
                row.set("confirmbillno", EmptyUtil.isNoEmpty(confirmBillnos) ? confirmBillnos.get(0) : "");
            }
        } else {
            // Without a main-org field, row building is left to the helper, which gets the same
            // grouped rows and flagged ids.
            SuspectConfirmHelper.fillEntryOfHistory(bizCardEntry, billIdSet, bizBillMap, existConfirmBillBizBillIds);
        }
    }

}
