// Stand-in for the host platform's class ConvertRuleElement, used to run the plug-ins here.
package kd.bos.entity.botp;

/** A conversion rule; here only its run condition. */
public class ConvertRuleElement {

    private CRCondition runCondition;

    public CRCondition getRunCondition() {
        return runCondition;
    }

    public void setRunCondition(CRCondition runCondition) {
        this.runCondition = runCondition;
    }
}
