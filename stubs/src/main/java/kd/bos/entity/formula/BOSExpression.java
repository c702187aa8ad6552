// Stand-in for the host platform's class BOSExpression, used to run the plug-ins here.
package kd.bos.entity.formula;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.FormulaEngine;

/** A parsed formula: the field paths it reads. */
public class BOSExpression {

    private final Set<String> vars;

    public BOSExpression(String expr) {
        this.vars = new LinkedHashSet<>(Arrays.asList(FormulaEngine.extractVariables(expr)));
    }

    public Set<String> getVars() {
        return vars;
    }
}
