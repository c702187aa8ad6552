// Stand-in for the host platform's class ReturnOperationArgs, used to run the plug-ins here.
package kd.bos.entity.plugin.args;

/** Passed to onReturnOperation as the operation returns. */
public class ReturnOperationArgs {
}
