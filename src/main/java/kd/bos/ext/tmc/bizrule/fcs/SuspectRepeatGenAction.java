/*
 * After the operation transaction, starts suspected-repeat generation for the processed bills. It
 * finds fcs_suspectset rows with status C for this entity whose comma-separated checkop list
 * contains the operation. Generation is then started either by calling suspectRepeatGen directly
 * or by publishing a message to the fcs.inspect queue. An empty batch is only logged.
 */
package kd.bos.ext.tmc.bizrule.fcs;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.bizrule.AbstractOpBizRuleAction;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;

public class SuspectRepeatGenAction extends AbstractOpBizRuleAction {
    private static Log  logger = LogFactory.getLog(SuspectRepeatGenAction.class);

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        if (e.getDataEntities() != null && e.getDataEntities().length != 0) {
            List<Object> idList = Arrays.stream(e.getDataEntities()).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            // All ids are sent under the entity name of the first bill.
            String targetEntity = e.getDataEntities()[0].getDataEntityType().getName();
            String operationKey = e.getOperationKey();
            // LIKE finds checkop text containing the operation key; only sets that list the key as
            // one of their comma-separated operations are kept, so audit does not match unaudit.
            QFilter qFilter = new QFilter("checkop", "like", "%" + operationKey + "%");
            qFilter.and("destentity.number", "=", targetEntity);
            qFilter.and("status", "=", "C");
            DynamicObjectCollection suspectSets = QueryServiceHelper.query("fcs_suspectset", "openmq,checkop", qFilter.toArray());
            suspectSets.removeIf(s -> !Arrays.asList(s.getString("checkop").split(",")).contains(operationKey));
            if (suspectSets.size() > 0) {
                // Only the first matching setting's openmq decides between the direct call and the
                // queue.
                boolean openmq = (Boolean) suspectSets.get(0).get("openmq");
                if (!openmq) {
                    // Synchronous path: generation runs in this call, with the fourth argument
                    // passed as null.
                    DispatchServiceHelper.invokeBizService("tmc", "fcs", "suspectRepeatService", "suspectRepeatGen", new Object[]{targetEntity, idList, operationKey, null});
                } else {
                    //发送队列执行
                    Map<String, Object> paramMap = new HashMap<>();
                    // The queue payload carries the same entity, ids and operation as the direct
                    // call, tagged with InspectType bizDeal.
                    paramMap.put("InspectType", "bizDeal");
                    paramMap.put("idList", idList);
                    paramMap.put("targetEntity", targetEntity);
                    paramMap.put("operationKey", e.getOperationKey());
                    // 配置MQ服务与对应交换机
                    MessagePublisher pub = MQFactory.get().createSimplePublisher("tmc", "fcs.inspect");
                    try {
                        logger.info("------MQ Message Send------");
                        // A publish failure is only logged, so the operation still succeeds but no
                        // generation runs for these bills.
                        pub.publish(paramMap);
                    } catch (Exception ex) {
                        logger.info(ExceptionUtils.getExceptionStackTraceMessage(ex));
                        logger.info("------MQ Message Send Err------");
                    } finally {
                        // Closed in finally so the publisher is released whether or not publishing
                        // succeeded.
                        pub.close();
                    }
                }

            }
        } else {
            logger.info("疑似重复校验的单据数为0");
        }
    }
}
