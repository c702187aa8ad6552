// Stand-in for the host platform's class ConvertRuleCompiler, used to run the plug-ins here.
package kd.bos.service.botp.convert.compiler;

import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.service.botp.convert.SingleRuleContext;

/** Compiles a rule's run condition against the context's source bill type. */
public class ConvertRuleCompiler {

    private final SingleRuleContext ruleContext;
    private CRConditionCompiler ruleCondCompiler;

    public ConvertRuleCompiler(SingleRuleContext ruleContext) {
        this.ruleContext = ruleContext;
    }

    /** A fresh compilation each call (callers add to its QFilter list); the last one is kept. */
    public CRConditionCompiler compileRunCondition() {
        ConvertRuleElement rule = ruleContext.getRule();
        ruleCondCompiler = new CRConditionCompiler(rule == null ? null : rule.getRunCondition(),
                ruleContext.getContext() == null ? null : ruleContext.getContext().getSourceMainType());
        return ruleCondCompiler;
    }

    /** The run condition as last compiled (compiled now if it never was). */
    public CRConditionCompiler getRuleCondCompiler() {
        if (ruleCondCompiler == null) {
            compileRunCondition();
        }
        return ruleCondCompiler;
    }
}
