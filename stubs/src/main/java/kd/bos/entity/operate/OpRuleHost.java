// Stand-in for the host platform's operation service that runs an operation's rules, used to run the plug-ins here.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;

/**
 * Host entry point: runs an operation rule (a server plug-in) over bills in the platform's order:
 * onPreparePropertys, onAddValidators, each validator's validate, the bills with errors dropped,
 * endOperationTransaction and afterExecuteOperationTransaction with the remaining bills,
 * onReturnOperation. The bills themselves are not saved.
 * A KDBizException thrown by a validator or a transaction callback fails the whole operation with
 * its message, as on the platform.
 */
public final class OpRuleHost {
    private static List<String> lastFieldKeys = new ArrayList<>();

    private OpRuleHost() {
    }

    public static OperationResult run(AbstractOperationServicePlugIn rule, String entityName, String operateKey,
            OperateOption option, DynamicObject... bills) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        OperateOption opt = option == null ? OperateOption.create() : option;
        rule.setBillEntityType(entityType);
        rule.setOption(opt);
        OperationResult result = new OperationResult();
        result.setBillCount(bills.length);

        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        rule.onPreparePropertys(prepareArgs);
        lastFieldKeys = new ArrayList<>(prepareArgs.getFieldKeys());

        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        rule.onAddValidators(validatorArgs);

        ExtendedDataEntity[] extended = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            extended[i] = new ExtendedDataEntity(bills[i]);
        }
        try {
            List<IOperateInfo> errors = new ArrayList<>();
            for (AbstractValidator validator : validatorArgs.getValidators()) {
                validator.setOperateKey(operateKey);
                validator.setOption(opt);
                validator.setDataEntities(extended);
                validator.validate();
                errors.addAll(validator.getValidateResult().getAllErrorInfo());
            }
            result.getAllErrorInfo().addAll(errors);
            Set<Object> errorPks = new HashSet<>();
            for (IOperateInfo error : errors) {
                errorPks.add(error.getPkValue());
            }
            List<DynamicObject> passed = new ArrayList<>();
            for (DynamicObject bill : bills) {
                if (!errorPks.contains(bill.getPkValue())) {
                    passed.add(bill);
                    result.getSuccessPkIds().add(bill.getPkValue());
                }
            }
            if (!passed.isEmpty()) {
                DynamicObject[] array = passed.toArray(new DynamicObject[0]);
                rule.endOperationTransaction(new EndOperationTransactionArgs(operateKey, array));
                rule.afterExecuteOperationTransaction(new AfterOperationArgs(operateKey, array));
            }
            result.setSuccess(errors.isEmpty());
            if (!errors.isEmpty()) {
                result.setMessage(errors.get(0).getMessage());
            }
        } catch (KDBizException ex) {
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
            result.getSuccessPkIds().clear();
            result.getAllErrorInfo().add(new OperateErrorInfo(null, ex.getMessage()));
        }

        rule.onReturnOperation(new ReturnOperationArgs());
        return result;
    }

    /** The fields the rule asked for in onPreparePropertys during the last run. */
    public static List<String> getLastFieldKeys() {
        return lastFieldKeys;
    }
}
