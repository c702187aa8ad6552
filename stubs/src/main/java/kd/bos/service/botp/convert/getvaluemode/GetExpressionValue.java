// Stand-in for the host platform's expression executor (no class of this name on the host), used to run the plug-ins here.
package kd.bos.service.botp.convert.getvaluemode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.var.IVariableMode;

/** Evaluates a condition's expression with FormulaEngine on one row's values: a Boolean. */
public class GetExpressionValue implements IGetValueMode {

    private final String expression;
    private final String[] exprVars;
    private final List<IVariableMode> vars;

    public GetExpressionValue(String expression, List<IVariableMode> vars) {
        this.expression = expression;
        this.exprVars = FormulaEngine.extractVariables(expression);
        this.vars = vars;
    }

    @Override
    public Object getValue(Map<String, DynamicProperty> fieldProps, DynamicObject row) {
        Map<String, Object> params = new HashMap<>();
        for (String var : exprVars) {
            params.put(var, RowValueReader.read(fieldProps, row, var));
        }
        return Boolean.TRUE.equals(QFilter.toBoolean(FormulaEngine.execExcelFormula(expression, params)));
    }

    @Override
    public List<IVariableMode> getVars() {
        return new ArrayList<>(vars);
    }
}
