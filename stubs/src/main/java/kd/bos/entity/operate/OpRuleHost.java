// Stand-in for the host platform's operation service that runs an operation's rules, used to run the plug-ins here.
package kd.bos.entity.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;

/**
 * Host entry point: runs operation rules (server plug-ins) over bills in the platform's order:
 * onPreparePropertys, onAddValidators, each validator's validate, the bills with errors dropped,
 * beginOperationTransaction / endOperationTransaction with the remaining bills,
 * afterExecuteOperationTransaction, onReturnOperation. The bills themselves are not saved.
 * A KDBizException thrown by a validator or a transaction callback fails the whole operation with
 * its message, as on the platform.
 */
public final class OpRuleHost {
    private static List<String> lastFieldKeys = new ArrayList<>();

    private OpRuleHost() {
    }

    public static OperationResult run(AbstractOperationServicePlugIn rule, String entityName, String operateKey,
            OperateOption option, DynamicObject... bills) {
        return run(Collections.singletonList(rule), entityName, operateKey, option, bills);
    }

    public static OperationResult run(List<? extends AbstractOperationServicePlugIn> rules, String entityName,
            String operateKey, OperateOption option, DynamicObject... bills) {
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityName);
        OperateOption opt = option == null ? OperateOption.create() : option;
        for (AbstractOperationServicePlugIn rule : rules) {
            rule.setBillEntityType(entityType);
            rule.setOption(opt);
            rule.setOperationKey(operateKey);
        }
        OperationResult result = new OperationResult();
        result.setBillCount(bills.length);

        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        for (AbstractOperationServicePlugIn rule : rules) {
            rule.onPreparePropertys(prepareArgs);
        }
        lastFieldKeys = new ArrayList<>(prepareArgs.getFieldKeys());

        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs();
        for (AbstractOperationServicePlugIn rule : rules) {
            rule.onAddValidators(validatorArgs);
        }

        ExtendedDataEntity[] extended = new ExtendedDataEntity[bills.length];
        for (int i = 0; i < bills.length; i++) {
            extended[i] = new ExtendedDataEntity(bills[i], i);
        }
        ValidateResultCollection validateResults = result.getValidateResult();
        List<DynamicObject> remaining = new ArrayList<>(Arrays.asList(bills));
        try {
            for (AbstractValidator validator : validatorArgs.getValidators()) {
                validator.setEntityKey(entityName);
                validator.setOperateKey(operateKey);
                validator.setOption(opt);
                validator.setDataEntities(extended);
                validator.validate();
                validateResults.addValidateError(validator.getValidateResult());
            }
            Set<Object> errorPks = validateResults.getErrorPkIds();
            result.getAllErrorInfo().addAll(validateResults.getAllErrorInfo());
            remaining.removeIf(bill -> errorPks.contains(bill.getPkValue()));

            DynamicObject[] passed = remaining.toArray(new DynamicObject[0]);
            if (passed.length > 0) {
                for (AbstractOperationServicePlugIn rule : rules) {
                    rule.beginOperationTransaction(new BeginOperationTransactionArgs(operateKey, passed));
                }
                for (AbstractOperationServicePlugIn rule : rules) {
                    rule.endOperationTransaction(new EndOperationTransactionArgs(operateKey, passed));
                }
                for (AbstractOperationServicePlugIn rule : rules) {
                    rule.afterExecuteOperationTransaction(new AfterOperationArgs(operateKey, passed));
                }
            }
            for (DynamicObject bill : passed) {
                result.getSuccessPkIds().add(bill.getPkValue());
            }
            result.setSuccess(errorPks.isEmpty());
            if (!errorPks.isEmpty()) {
                result.setMessage(result.getAllErrorInfo().get(0).getMessage());
            }
        } catch (KDBizException ex) {
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
            result.getSuccessPkIds().clear();
            result.getAllErrorInfo().add(new OperateErrorInfo(null, ex.getMessage()));
        }

        ReturnOperationArgs returnArgs = new ReturnOperationArgs(result);
        for (AbstractOperationServicePlugIn rule : rules) {
            rule.onReturnOperation(returnArgs);
        }
        return result;
    }

    /** The fields the rules asked for in onPreparePropertys during the last run. */
    public static List<String> getLastFieldKeys() {
        return lastFieldKeys;
    }
}
