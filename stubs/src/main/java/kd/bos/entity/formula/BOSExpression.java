// Stand-in for the host platform's class BOSExpression, used to run the plug-ins here.
package kd.bos.entity.formula;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.formula.FormulaEngine;

/** A parsed formula: its text and the field paths it reads. */
public class BOSExpression {

    private final String expr;
    private final Set<String> vars;

    public BOSExpression(String expr) {
        this.expr = expr;
        this.vars = new LinkedHashSet<>(Arrays.asList(FormulaEngine.extractVariables(expr)));
    }

    public String getExpr() {
        return expr;
    }

    public Set<String> getVars() {
        return vars;
    }
}
