/*
 * Enforces the mandatory-upload rules of attachment-type settings when an operation runs on a
 * business bill. onPreparePropertys loads the enabled settings for the bill entity and adds the
 * fields their conditions reference to the properties the operation loads, so the conditions can
 * be evaluated. The validator picks the single setting whose save condition matches each bill and
 * reports the mandatory attachment types still missing for the current operation. It takes upload
 * state from the open attachment panel page (childPageId) or from saved panel records.
 * endOperationTransaction then saves that panel page in a new transaction and turns a failed
 * result into an exception.
 */
package kd.bos.ext.tmc.bizrule.fbd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.ext.tmc.utils.helper.fbd.AttachTypeHelper;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 附件分类面板的规则页面实体校验
 */
public class BusinessAttachCtrlAction extends AbstractOpBizRuleAction {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();

        // Only enabled settings are read, and only those whose billentity equals the entity being
        // operated on.
        QFilter filter = new QFilter("enable", "=", "1");
        filter.and("billentity", "=", billEntityType.getName());

        Map<Object, DynamicObject> settingMap = BusinessDataServiceHelper.loadFromCache("fbd_attachmenttype",
                "id,name,savecondition_tag,entryentity,entryentity.ismustupload,entryentity.atsavecondition_tag", filter.toArray());

        Set<String> fieldSet = new HashSet<>(16);
        for (DynamicObject setting : settingMap.values()) {
            String saveConditionStr = setting.getString("savecondition_tag");
            // The setting-level condition and the condition of each must-upload entry are scanned;
            // entries that are not mandatory add no fields.
            addConditionFields(fieldSet, saveConditionStr);
            DynamicObjectCollection entrys = setting.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : entrys) {
                boolean isMustUpload = entry.getBoolean("ismustupload");
                if (isMustUpload) {
                    String atConditionStr = entry.getString("atsavecondition_tag");
                    addConditionFields(fieldSet, atConditionStr);
                }
            }
        }

        // Field keys go into the event's list so that later condition checks do not see unloaded
        // properties.
        if (!fieldSet.isEmpty()) {
            fields.addAll(fieldSet);
        }
    }


    /**
     * Parses the CRCondition JSON and collects the field name of every filter row; an empty string
     * is skipped, a null row list counts as empty, and the set removes duplicates.
     */
    private void addConditionFields(Set<String> fieldSet, String conditionStr) {
        if (EmptyUtil.isNoEmpty(conditionStr)) {
            CRCondition targetCondition = SerializationUtils.fromJsonString(conditionStr, CRCondition.class);
            Set<String> conditionFields = Optional.ofNullable(targetCondition.getFilterCondition().getFilterRow())
                    .orElseGet(Collections::emptyList).stream()
                    .map(SimpleFilterRow::getFieldName)
                    .collect(Collectors.toSet());
            fieldSet.addAll(conditionFields);
        }
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        //实体必填校验
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                // The entity type is read from the first data entity only, so the batch is treated
                // as one entity type with at least one bill.
                String entityName = dataEntities[0].getDataEntity().getDataEntityType().getName();
                // 查询附件分类设置信息
                List<DynamicObject> attachmentTypeList = AttachTypeHelper.getAttachmentTypeList(entityName);
                String operateKey = getOperateKey();
                // 获取分录编辑传过来的唯一标识
                String pageid = getOption().getVariables().getOrDefault("childPageId", null);
                // FROM_EDIT defaults to "false"; when it is "true" and no pageid is given, neither
                // branch runs and uploadMap stays empty.
                String fromEdit = getOption().getVariables().getOrDefault("FROM_EDIT", "false");

                Map<Long, Set<Long>> uploadMap = new HashMap<>(16);
                //分类信息是否有变化
                boolean isChangeConfig = false;
                //附件面板中所有附件分类
                Set<Long> allPageAttachTypeIds = new HashSet<>(16);
                if (EmptyUtil.isNoEmpty(pageid)) {
                    // 通过pageid获取附件分类面板信息
                    IFormView attView = SessionManager.getCurrent().getViewNoPlugin(pageid);
                    DynamicObjectCollection entryEntity = attView.getModel().getEntryEntity("entryentity");
                    // The live panel's uploaded types are stored only under the first bill's id,
                    // so any other bill in the batch gets an empty set later.
                    uploadMap.put(dataEntities[0].getDataEntity().getLong("id"), entryEntity.stream().filter(s -> s.getBoolean("isupload")).map(s -> s.getLong("attachtypeid")).collect(Collectors.toSet()));
                    // Every type id on the panel, uploaded or not, is kept to compare against the
                    // configured entries; it is filled only in this branch.
                    allPageAttachTypeIds.addAll(entryEntity.stream().map(s -> s.getLong("attachtypeid")).collect(Collectors.toSet()));
                } else if ("false".equals(fromEdit)) {
                    // 查询已保存的附件面板信息，修改成必须上传时，已经上传的附件不需要上传校验
                    Set<Object> ids = Arrays.stream(dataEntities).map(s -> s.getDataEntity().getPkValue()).collect(Collectors.toSet());
                    QFilter qFilter = new QFilter("releasebillid", "in", ids);
                    qFilter.and("releasebilltype", "=", entityName);
                    DynamicObjectCollection attachPanel = QueryServiceHelper.query("fbd_attachtype_panel", "id,releasebillid,entryentity.attachtypeid as attachtypeid,entryentity.isupload as isupload", qFilter.toArray());
                    if (!attachPanel.isEmpty()) {
                        // Rows with isupload false are dropped before grouping, so a bill with
                        // nothing uploaded has no key and later falls back to an empty set.
                        uploadMap = attachPanel.stream().filter(s -> s.getBoolean("isupload")).collect(Collectors.groupingBy(s -> s.getLong("releasebillid"), Collectors.mapping(s -> s.getLong("attachtypeid"), Collectors.toSet())));
                        // One panel row with an empty attachtypeid sets the flag for the whole
                        // batch, and each bill matching one setting then gets the reclassification
                        // error instead of the upload check.
                        isChangeConfig = attachPanel.stream().anyMatch(s -> EmptyUtil.isEmpty(s.getLong("attachtypeid")));
                    }
                }


                //针对多选操作
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bill = dataEntity.getDataEntity();
                    //一条分类配置，根据条件筛选出来
                    List<DynamicObject> settingList = attachmentTypeList.stream().filter(t -> AttachTypeHelper.isFilterBillNew(t.getString("savecondition_tag"), bill)).collect(Collectors.toList());
                    // Bills whose save condition matches no setting, or more than one, are not
                    // checked at all.
                    if (settingList.size() == 1) {
                        //重分类
                        if (isChangeConfig) {
                            addErrorMessage(dataEntity, ResManager.loadKDString("附件分类信息有刷新，已上传附件已统一放在第一个空白分类行，请通过“重分类”操作来调整已上传附件对应的分类。", "AttachTypePanelEdit_0", "bos-ext-tmc"));
                        } else {
                            //获取模板信息
                            DynamicObject setting = settingList.get(0);
                            // The setting is reloaded by id from the cache, and its entries are
                            // read from the reloaded object.
                            setting = BusinessDataServiceHelper.loadSingleFromCache(setting.getLong("id"), "fbd_attachmenttype");
                            DynamicObjectCollection entrys = setting.getDynamicObjectCollection("entryentity");
                            List<DynamicObject> mustInputDatas = entrys.stream().filter(s -> s.getBoolean("ismustupload")).collect(Collectors.toList());
                            if (!mustInputDatas.isEmpty()) {
                                List<String> missingTypeNames = new ArrayList<>(10);
                                for (DynamicObject mustInputData : mustInputDatas) {
                                    String atOperateNode = mustInputData.getString("atoperatenode");
                                    // atoperatenode is a comma-separated list whose first comma is
                                    // removed before splitting, e.g. ",save,submit" becomes
                                    // "save,submit" and then {save, submit}.
                                    Set<String> ctrlOpKey = Arrays.stream(atOperateNode.replaceFirst(",", "").split(",")).collect(Collectors.toSet());
                                    if (ctrlOpKey.contains(operateKey)) {
                                        //根据条件判定是否满足，根据选择过滤单据
                                        boolean isMustUpload = AttachTypeHelper.isFilterBillNew(mustInputData.getString("atsavecondition_tag"), bill);

                                        if (isMustUpload) {
                                            //1.全部配置的分类ID
                                            Set<Long> allBaseAttachTypeIds = entrys.stream().map(s -> s.getLong("id")).collect(Collectors.toSet());
                                            //修改场景下，附件面板的分类与当前配置不一致时跳过
                                            if ("true".equals(fromEdit) && EmptyUtil.isNoEmpty(allPageAttachTypeIds) && !allPageAttachTypeIds.equals(allBaseAttachTypeIds)) {
                                                continue;
                                            }
                                            // Uploaded type ids are matched against the entry ids
                                            // of the setting, because the panel records
                                            // attachtypeid per setting entry.
                                            Set<Long> uploadedTypeIds = uploadMap.getOrDefault(bill.getLong("id"), new HashSet<>(10));
                                            if (!uploadedTypeIds.contains(mustInputData.getLong("id"))) {
                                                String attachName = mustInputData.getString("attachname");
                                                // Each name is wrapped in quotes and joined with "、"
                                                // below, e.g. missing A and B gives ”A”、”B”.
                                                missingTypeNames.add("”" + attachName + "”");
                                            }
                                        }
                                    }
                                }
                                if (!missingTypeNames.isEmpty()) {
                                    // At most one message is added per bill, listing every missing
                                    // type.
                                    addErrorMessage(dataEntity, ResManager.loadKDString("当前单据设置了附件分类“%s”必须上传，请先上传相应附件。", "BusinessAttachTypePanelEdit_1", "bos-ext-tmc", String.join("、", missingTypeNames)));
                                }
                            }
                        }

                    }
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // 在新事务中调用附件分类面板的保存操作
        String pageid = getOption().getVariables().getOrDefault("childPageId", null);
        if (EmptyUtil.isNoEmpty(pageid)) {
            // requiresNew opens a transaction separate from the operation's, so the panel save
            // commits or rolls back on its own.
            TXHandle txHandle = TX.requiresNew();
            Throwable error = null;

            OperationResult operationResult;
            try {
                // Unlike the validator's getViewNoPlugin, getView is used here, so the panel's own
                // plugins run during its save.
                IFormView attView = SessionManager.getCurrent().getView(pageid);
                String operationKey = e.getOperationKey();
                OperateOption option = OperateOption.create();
                option.setVariableValue("operateKey", operationKey);
                // operateType is "save" only for the save operation and empty for every other
                // operation key.
                option.setVariableValue("operateType", "save".equals(operationKey) ? "save" : "");
                operationResult = attView.invokeOperation("save", option);
            } catch (Throwable throwable) {
                error = throwable;
                // The error is recorded before it is rethrown so that the finally block can attach
                // any error from closing the handle as a suppressed exception.
                throw throwable;
            } finally {
                if (txHandle != null) {
                    if (error != null) {
                        try {
                            txHandle.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                    } else {
                        txHandle.close();
                    }
                }

            }

            // A failed panel save raises KDBizException with the panel's message, so the calling
            // operation fails too.
            if (!operationResult.isSuccess()) {
                throw new KDBizException(ResManager.loadKDString("保存附件失败，失败原因：“%1$s”。", "BusinessAttachTypePanelEdit_0", "bos-ext-tmc", operationResult.getMessage()));
            }
        }
    }
}
