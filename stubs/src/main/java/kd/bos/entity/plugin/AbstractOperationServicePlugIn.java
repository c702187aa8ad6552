// Stand-in for the host platform's class AbstractOperationServicePlugIn, used to run the plug-ins here.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;

/**
 * A server-side plug-in of an operation. The host sets its context (entity type, option) and calls
 * the callbacks in order; see kd.bos.entity.operate.OpRuleHost.
 */
public abstract class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    private OperateOption option = OperateOption.create();

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public void onReturnOperation(ReturnOperationArgs e) {
    }

    public OperateOption getOption() {
        return option;
    }

    // host entry points

    public void setBillEntityType(MainEntityType billEntityType) {
        this.billEntityType = billEntityType;
    }

    public void setOption(OperateOption option) {
        this.option = option;
    }
}
