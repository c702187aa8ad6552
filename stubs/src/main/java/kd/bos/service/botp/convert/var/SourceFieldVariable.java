// Stand-in for the host platform's class SourceFieldVariable, used to run the plug-ins here.
package kd.bos.service.botp.convert.var;

/** A source bill field read by a condition: its name in the condition and the full property name to select. */
public class SourceFieldVariable implements IVariableMode {

    private final String var;
    private final String fullPropName;

    public SourceFieldVariable(String var, String fullPropName) {
        this.var = var;
        this.fullPropName = fullPropName;
    }

    @Override
    public String getVar() {
        return var;
    }

    public String getFullPropName() {
        return fullPropName;
    }
}
