/*
 * Blocks operations on bills flagged as suspected repeats. The validator first gets control
 * messages by bill id and adds each one as an error when the map's "operateKey" list contains the
 * current operation. If the isCheck option variable is absent, it does the same with landing
 * messages. Otherwise it reports bills named in the notConfirmBilllIds and auditingBillIds
 * variables. Exceptions other than KDBizException are logged and swallowed.
 */
package kd.bos.ext.tmc.bizrule.fcs;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.ext.tmc.utils.helper.SuspectRepeatHelper;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.ExceptionUtils;

public class SuspectRepeatCtrlAction extends AbstractOpBizRuleAction {
    private static final Log logger = LogFactory.getLog(SuspectRepeatCtrlAction.class);

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new AbstractValidator() {

            @Override
            public void validate() {
                try {
                    logger.info("开始疑似防重控制服务");
                    // Ids are read with getLong("id") to match the Long keys the helper maps are
                    // looked up with.
                    Set<Long> idSet = Arrays.stream(dataEntities).map(v -> v.getDataEntity().getLong("id")).collect(Collectors.toSet());
                    String operateKey = getOperateKey();
                    //控制单据
                    Map<Object, Object> controlMap = SuspectRepeatHelper.getControlMessageInfo(idSet);
                    if (!controlMap.isEmpty()) {
                        for (ExtendedDataEntity dataEntity : dataEntities) {
                            DynamicObject bill = dataEntity.getDataEntity();
                            Long pkId = bill.getLong("id");
                            String controlMessage = (String) controlMap.getOrDefault(pkId, null);
                            List<String> controlList = (List<String>) controlMap.get("operateKey");
                            // A message alone is not enough: the operations list must be present
                            // and must contain the current operation.
                            if (controlMessage != null && controlList != null && controlList.contains(operateKey)) {
                                logger.info("严控提示信息：" + controlMessage);
                                addErrorMessage(dataEntity,controlMessage);
                            }
                        }
                    }
                    // Presence, not value, picks the branch: any non-null string leads to the
                    // unconfirmed/auditing report, and the landing check is skipped.
                    String isCheck = getOption().getVariables().get("isCheck");
                    logger.info("isCheck:[" + isCheck + "]");
                    if (isCheck == null) {
                        //落地单据
                        Map<Object, Object> landingMap = SuspectRepeatHelper.getLandingMessageInfo(idSet);
                        if (!landingMap.isEmpty()) {
                            for (ExtendedDataEntity dataEntity : dataEntities) {
                                DynamicObject bill = dataEntity.getDataEntity();
                                Long pkId = bill.getLong("id");
                                String landingMessage = (String) landingMap.getOrDefault(pkId, null);
                                List<String> landingList = (List<String>) landingMap.get("operateKey");
                                if (landingMessage != null && landingList != null && landingList.contains(operateKey)) {
                                    logger.info("落地提示信息：" + landingMessage);
                                    addErrorMessage(dataEntity,landingMessage);
                                }
                            }
                        }
                    } else {
                        //提示未确认及审批中的疑似重复单据
                        showNoConfirmDataMessage(dataEntities);
                    }
                    logger.info("结束疑似防重控制服务");
                } catch (Exception ex) {
                    // Only business exceptions reach the caller. Anything else is logged, and the
                    // bills pass this validator.
                    logger.info(ExceptionUtils.getExceptionStackTraceMessage(ex));
                    if(ex instanceof KDBizException)
                        throw ex;
                }
            }

            // Either variable may be absent. A bill listed in both sets gets two errors, one for
            // unconfirmed repeats and one for a confirmation under approval.
            private void showNoConfirmDataMessage(ExtendedDataEntity[] dataEntities) {
                String strNoConfirmIds = getOption().getVariables().get("notConfirmBilllIds");
                String strAuditingBillIds = getOption().getVariables().get("auditingBillIds");
                if(strNoConfirmIds!=null || strAuditingBillIds!=null) {
                    Set<Long> notConfirmBillIds = SerializationUtils.fromJsonString(strNoConfirmIds, Set.class);
                    Set<Long> auditingBillIds = SerializationUtils.fromJsonString(strAuditingBillIds, Set.class);
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject bill = dataEntity.getDataEntity();
                        if (notConfirmBillIds!=null ) {
                            if(notConfirmBillIds.contains(bill.getLong("id"))) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("存在重复未进行确认。", "SuspectRepeatCtrlAction_1", "bos-ext-tmc", new Object[0]));
                            }
                        }
                        if (auditingBillIds!=null) {
                            if(auditingBillIds.contains(bill.getLong("id"))) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("疑似重复确认审批中。", "SuspectRepeatCtrlAction_2", "bos-ext-tmc", new Object[0]));
                            }
                        }
                    }
                }
            }
        });
     }

}
