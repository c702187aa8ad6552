// Stand-in for the host platform's class AbstractOpBizRuleAction, used to run the plug-ins here.
package kd.bos.entity.operate.bizrule;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

/** An operation rule: a server plug-in the host runs inside a bill's operation. */
public abstract class AbstractOpBizRuleAction extends AbstractOperationServicePlugIn {
}
