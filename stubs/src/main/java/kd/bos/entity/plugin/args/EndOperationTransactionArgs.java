// Stand-in for the host platform's class EndOperationTransactionArgs, used to run the plug-ins here.
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

/** The operation key and the bills still in the operation (those that passed validation). */
public class EndOperationTransactionArgs extends AfterOperationArgs {
    public EndOperationTransactionArgs(String operationKey, DynamicObject[] dataEntities) {
        super(operationKey, dataEntities);
    }
}
