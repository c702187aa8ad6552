/*
 * Gates a bill operation on payment-access checks, then records payment-access links and checks
 * for repeats. onPreparePropertys adds every field named by the enabled payment-access and
 * check-control configurations to the load. The validator decides whether the bill type is
 * controlled and finds which bills already have payment-access records. It sends the other bills
 * to the remote checkPayAccess service and turns non-passing results into errors. Its findings are
 * stored in the operation option variables, which endOperationTransaction and
 * filterNoCheckRepeatBill read back later. Request ids returned by savePayAccessAndCheckRepeat are
 * kept on the instance and released in onReturnOperation.
 */
package kd.bos.ext.tmc.bizrule.fcs;

import com.alibaba.fastjson.JSON;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.model.PayAccessCheckResult;
import kd.bos.ext.tmc.utils.commitToBe.helper.EmptyUtil;
import kd.bos.ext.tmc.utils.helper.ConditionFactory;
import kd.bos.ext.tmc.utils.helper.MutexServiceHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

public class PayAccessAction extends AbstractOpBizRuleAction {

    private static final Log logger = LogFactory.getLog(PayAccessAction.class);
    /**
     * Check results that count as success. Any other non-empty result string is used as the error
     * message text for that bill.
     */
    private static final List<String> PASSING_CHECK_RESULTS = Arrays.asList("no_repeat", "pass");
    /**
     * Option variable holding either the DESTBILLNOPAYACCESS marker or the JSON map of check
     * results keyed by bill id. The validator writes it, and the transaction-end step reads it.
     */
    private static final String PAYACCESSCHECKRESULT = "payAccessCheckResult";
    private static final String DESTBILLNOPAYACCESS = "destBillNoPayAccess";
    /**
     * Option variable holding a JSON array of the ids that already had payment-access records when
     * validation ran.
     */
    private static final String HASPAYACCESSRECORDSET="hasPayAccessRecordSet";
    /**
     * Lock key passed to MutexServiceHelper.batchRelease together with the entity name.
     */
    public static final String REPEATCTRL = "repeatctrl";
    /**
     * Set only when savePayAccessAndCheckRepeat is called. While it is null or empty,
     * onReturnOperation releases nothing.
     */
    private List<String> requestIds;

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        String entityNumber = billEntityType.getName();
        Map<Object, DynamicObject> payAccess = queryPayAccess(entityNumber);
        // Destination link key fields of the enabled fcs_payaccess rows for this entity. A Set is
        // used so that fields shared by several configurations are added once.
        Set<String> fieldSet = payAccess.values().stream().filter(s -> EmptyUtil.isNoEmpty(s.getString("destlkpkfield"))).map(s -> s.getString("destlkpkfield")).collect(Collectors.toSet());
        QFilter qFilter = new QFilter("ctrlentity.number", "=", entityNumber);
        qFilter.and("enable", "=", "1");
        Map<Object, DynamicObject> checkctrls = BusinessDataServiceHelper.loadFromCache("fcs_checkctrl", "srcbillidfield,filter_tag,entryentity.targetamtfield,entryentity.targetcondition_tag,entryentity.targetmulamt_tag", qFilter.toArray());
        for (DynamicObject checkctrl : checkctrls.values()) {
            String srcbillidField = checkctrl.getString("srcbillidfield");
            if (EmptyUtil.isNoEmpty(srcbillidField)) {
                fieldSet.add(srcbillidField);
            }
            DynamicObjectCollection entry = checkctrl.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entry) {
                String targetamtField = row.getString("targetamtfield");
                if (EmptyUtil.isNoEmpty(targetamtField)) {
                    fieldSet.add(targetamtField);
                }
                String targetCondition = row.getString("targetcondition_tag");
                if (EmptyUtil.isNoEmpty(targetCondition)) {
                    // The condition is stored as JSON. ConditionFactory, initialised against this
                    // entity, lists every field the condition reads.
                    CRCondition conditionObj = SerializationUtils.fromJsonString(targetCondition, CRCondition.class);
                    ConditionFactory factory = new ConditionFactory();
                    factory.init(conditionObj, entityNumber);
                    fieldSet.addAll(factory.getAllFields(conditionObj));
                }
                String targetMulAmtTag = row.getString("targetmulamt_tag");
                if (EmptyUtil.isNoEmpty(targetMulAmtTag)) {
                    // The multi-amount rule is a JSON list of maps. Only each map's F value is
                    // taken as a field key, so [{"F":"amount"}] adds amount.
                    List<Map<String, String>> calAmtRule = SerializationUtils.fromJsonString(targetMulAmtTag, List.class);
                    for (Map<String, String> ruleItem : calAmtRule) {
                        if (EmptyUtil.isNoEmpty(ruleItem.get("F"))) {
                            fieldSet.add(ruleItem.get("F"));
                        }
                    }
                }
            }
        }
        // These two keys are added whatever the configuration contains.
        fields.add("billno");
        fields.add("number");
        fields.addAll(fieldSet);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                try {
                    // Existing comment: all bills go through payment-node checks under full-link
                    // control or when the bill type is blacklisted.
                    if(dataEntities.length>0)logger.info(dataEntities[0].getDataEntity().getDynamicObjectType().getDisplayName() + "call PayAccessAction");
                    // 全链路控制或者单据在黑名单中的，都走支付节点校验
                    boolean isFullNodeCtrl = isFullNodeCtrl();
                    String entityName = dataEntities[0].getDataEntity().getDataEntityType().getName();
                    boolean isBlackList = isInBlackList(entityName);
                    //目标单是否受支付节点限制
                    if (!isFullNodeCtrl && !isBlackList) {
                        // Without full-link control or a blacklist entry, the bill type must be
                        // the destination of an enabled fcs_payaccess row. Otherwise the marker is
                        // stored and validation stops, which also makes endOperationTransaction
                        // return at once.
                        Map<Object, DynamicObject> payAccess = queryPayAccess(billEntityType.getName());
                        boolean isEmptyPayAccess = EmptyUtil.isEmpty(payAccess);
                        logger.info("Action:支付节点，目标单不在黑名单内,不走检查链路逻辑。"+isEmptyPayAccess);
                        if (isEmptyPayAccess) {//目标单不在受控单据的合作单据中，直接返回
                            getOption().setVariableValue(PAYACCESSCHECKRESULT, DESTBILLNOPAYACCESS);
                            return;
                        }
                    }
                    //收集无联查记录的单据，执行支付节点校验
                    DynamicObjectCollection billsWithoutRecord = new DynamicObjectCollection();
                    // 批量判断目标单是否存在联查记录
                    Set<Object> idSet = Arrays.stream(dataEntities).map(v -> v.getDataEntity().getPkValue()).collect(Collectors.toSet());
                    Set<Long> hasPayAccessRecordIdSet = getHasPayAccessRecordIdSet(idSet);
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        // On delete no bill is queued, so the remote check is skipped, but the
                        // record-id set below is still stored.
                        if (!"delete".equals(getOperateKey())) {
                            DynamicObject bill = dataEntity.getDataEntity();
                            boolean hasNoRecord = !hasPayAccessRecordIdSet.contains(bill.getLong("id"));
                            if (hasNoRecord) {
                                billsWithoutRecord.add(bill);
                            }
                        }
                    }
                    // Stored as JSON for filterNoCheckRepeatBill. This happens even when every
                    // bill had a record.
                    getOption().setVariableValue(HASPAYACCESSRECORDSET,JSON.toJSONString(hasPayAccessRecordIdSet));
                    if (billsWithoutRecord.size() > 0) {
                        // The remote check receives the bills without records, all option
                        // variables and both flags. It returns a map from bill primary key to a
                        // JSON PayAccessCheckResult.
                        Map<Object, String> checkResult = (Map<Object, String>) DispatchServiceHelper.invokeBizService("tmc", "fcs", "payAccessService", "checkPayAccess",
                            new Object[] {billsWithoutRecord.toArray(new DynamicObject[] {}), getOption().getVariables(), isFullNodeCtrl, isBlackList});
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            Object id = dataEntity.getDataEntity().getPkValue();
                            if (checkResult.containsKey(id)) {
                                PayAccessCheckResult result = JSON.parseObject(checkResult.get(id), PayAccessCheckResult.class);
                                // An empty result, "pass" or "no_repeat" adds no error. Any other
                                // value is shown as the error on that bill.
                                if (EmptyUtil.isNoEmpty(result.getCheckResult()) && !PASSING_CHECK_RESULTS.contains(result.getCheckResult())) {
                                    addErrorMessage(dataEntity, result.getCheckResult());
                                }
                            }

                        }
                        // Written only when at least one bill was checked. If every bill already
                        // had a record, the variable is absent and filterNoCheckRepeatBill keeps
                        // all bills.
                        getOption().setVariableValue(PAYACCESSCHECKRESULT, JSON.toJSONString(checkResult));
                    }
                } catch (Exception ex) {
                    // Non-business exceptions are logged and swallowed, so the operation
                    // continues. KDBizException propagates and fails validation.
                    logger.info(ex.getMessage(), ex);
                    if (ex instanceof KDBizException)
                        throw ex;
                }
            }
        });
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Runs inside the operation transaction. A delete removes payment-access data for the
        // deleted ids. Other operations save link records and check repeats for the bills
        // filterNoCheckRepeatBill keeps.
        super.endOperationTransaction(e);
        try {
            logger.info("variables:{"+getOption().getVariables().keySet()+"->"+getOption().getVariables().values()+"}");
            // 单据对应的目标单不在受控单据中，直接返回
            if (getOption().getVariables().containsKey(PAYACCESSCHECKRESULT) && DESTBILLNOPAYACCESS.equals(getOption().getVariableValue(PAYACCESSCHECKRESULT))) {
                return;
            }
            String operationKey = e.getOperationKey();
            if ("delete".equals(operationKey)) {
                Set<Object> idSet = Arrays.stream(e.getDataEntities()).map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                DispatchServiceHelper.invokeBizService("tmc", "fcs", "payAccessService", "deletePayAccess", new Object[] {idSet});
            } else {
                // 排除不需要校验的疑似重复单据
                DynamicObject[] bills = filterNoCheckRepeatBill(e.getDataEntities());
                // If every bill is filtered out, no remote call is made and requestIds stays
                // unset.
                if (bills.length>0) {
                    // 保存联查记录并校验疑似重复
                    requestIds = (List) DispatchServiceHelper.invokeBizService("tmc", "fcs", "payAccessService", "savePayAccessAndCheckRepeat",
                            new Object[] {bills, operationKey, getOption().getVariables()});
                }
            }
        } catch (Exception ex) {
            logger.info(ex.getMessage(), ex);
            if (ex instanceof KDBizException)
                throw ex;
        }
    }

    /**
     * Returns the input unchanged when no check results were stored. Otherwise, a bill with an
     * entry under its id, or under key 0 when its id is missing, is dropped if that result is
     * no_repeat or a non-passing message and kept if it is pass or empty. A bill with no entry is
     * kept only if it already had a record. Example: map {1: pass}, records [2], bills 1 and 2 →
     * both kept; map {1: no_repeat}, records [], same bills → none kept.
     */
    private DynamicObject[] filterNoCheckRepeatBill(DynamicObject[] bills) {
        DynamicObjectCollection billsToCheck = new DynamicObjectCollection();
        if (getOption().getVariables().containsKey(PAYACCESSCHECKRESULT)) {
            String payAccessCheckResult = getOption().getVariables().get(PAYACCESSCHECKRESULT);
            Map resultMap = JSON.parseObject(payAccessCheckResult, Map.class);
            String hasPayAccessRecordIdsJson = getOption().getVariableValue(HASPAYACCESSRECORDSET);
            Set hasPayAccessRecordIdSet= JSON.parseObject(hasPayAccessRecordIdsJson, Set.class);
            for (DynamicObject bill : bills) {
                Object id = bill.getPkValue();
                if (resultMap.containsKey(0) || resultMap.containsKey(id)) {
                    Object resultKey=0;
                    // The bill's own entry takes precedence over the entry under 0.
                    if(resultMap.containsKey(id)) resultKey=id;
                    logger.info("Map中传入的Key:resultKey={},0表示第一次新增", resultKey);
                    PayAccessCheckResult result = JSON.parseObject(resultMap.get(resultKey).toString(), PayAccessCheckResult.class);
                    if ("no_repeat".equals(result.getCheckResult()) || (EmptyUtil.isNoEmpty(result.getCheckResult()) && !PASSING_CHECK_RESULTS.contains(result.getCheckResult()))) {
                        logger.info(id + ": no_repeat");
                    } else
                        billsToCheck.add(bill);
                } else {
                    // 已生成联查记录的单据，需要执行校验
                    if (hasPayAccessRecordIdSet.contains(id))
                        billsToCheck.add(bill);
                }
            }
            return billsToCheck.toArray(new DynamicObject[] {});
        } else
            return bills;
    }

    // 获取已生成支付联查记录的单据
    private static Set<Long> getHasPayAccessRecordIdSet(Set<Object> pks) {
        QFilter qFilter = new QFilter("destbillpkid", "in", pks);
        Map<Object, DynamicObject> payAccessRecord = BusinessDataServiceHelper.loadFromCache("fcs_payaccess_record", qFilter.toArray());
        return payAccessRecord.values().stream().map(v -> v.getLong("destbillpkid")).collect(Collectors.toSet());
    }

    // 当前有效的支付节点是否全链路控制
    private static boolean isFullNodeCtrl() {
        // With no enabled fcs_payaccess_set row, full-link control counts as off.
        DynamicObject ctrlNode = getPayAccessNode();
        if (ctrlNode != null) {
            return ctrlNode.getBoolean("isfulllink");
        }
        return false;
    }

    // 获取当前有效的支付节点
    private static DynamicObject getPayAccessNode() {
        QFilter qFilter = new QFilter("enable", "=", "1");
        return BusinessDataServiceHelper.loadSingleFromCache("fcs_payaccess_set", qFilter.toArray());
    }

    // 判断目标单是否在支付节点的黑名单内
    private static boolean isInBlackList(String destEntity) {
        DynamicObject entity = getBlackListByEntity(destEntity);
        // True exactly when an enabled fcs_payaccess_blacklist row exists for destEntity.
        return EmptyUtil.isNoEmpty(entity);
    }

    // 获取目标单在支付节点黑名单中的记录
    private static DynamicObject getBlackListByEntity(String destEntity) {
        QFilter qFilter = new QFilter("destentity.number", "=", destEntity);
        qFilter.and("enable", "=", "1");
        return BusinessDataServiceHelper.loadSingleFromCache("fcs_payaccess_blacklist", qFilter.toArray());
    }

    // 获取当前单据串查的单据的主键字段
    private Map<Object, DynamicObject> queryPayAccess(String entityName) {
        QFilter qFilter = new QFilter("destentity.number", "=", entityName);
        qFilter.and("enable", "=", "1");
        // Only destlkpkfield is loaded. The validator uses the result just for emptiness, and
        // onPreparePropertys uses it for the field names.
        return BusinessDataServiceHelper.loadFromCache("fcs_payaccess", "destlkpkfield", qFilter.toArray());
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs e) {
        super.onReturnOperation(e);
        // Releases, under this entity name and REPEATCTRL, the request ids returned by the save
        // call of the same instance.
        if (requestIds != null && requestIds.size() > 0) {
            MutexServiceHelper.batchRelease(requestIds, billEntityType.getName(), REPEATCTRL);
            logger.info("释放分布式锁:"+JSON.toJSONString(requestIds));
        }
    }
}
