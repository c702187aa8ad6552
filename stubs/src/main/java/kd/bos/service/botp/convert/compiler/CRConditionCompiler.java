// Stand-in for the host platform's class CRConditionCompiler, used to run the plug-ins here.
package kd.bos.service.botp.convert.compiler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.formula.FormulaEngine;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.getvaluemode.GetConstValue;
import kd.bos.service.botp.convert.getvaluemode.GetExpressionValue;
import kd.bos.service.botp.convert.getvaluemode.GetFilterRowsValue;
import kd.bos.service.botp.convert.getvaluemode.IGetValueMode;
import kd.bos.service.botp.convert.var.IVariableMode;
import kd.bos.service.botp.convert.var.SourceFieldVariable;

/**
 * A compiled condition on a source entity. Its filter rows give QFilters on the full property names
 * (a list the caller may add to) and an in-memory executor of the same rows; its expression gives an
 * executor that runs it with FormulaEngine, or GetConstValue(true) when there is none.
 */
public class CRConditionCompiler {

    private final List<QFilter> gridQFilters = new ArrayList<>();
    private final IGetValueMode gridFilterExecuter;
    private final IGetValueMode expressionExecuter;

    public CRConditionCompiler(CRCondition condition, MainEntityType sourceType) {
        List<SimpleFilterRow> rows = condition == null ? new ArrayList<>()
                : new FilterBuilder(sourceType, condition.getFilterCondition()).buildFilterRows();
        Map<String, IVariableMode> gridVars = new LinkedHashMap<>();
        for (SimpleFilterRow row : rows) {
            String fieldName = row.getFieldName();
            SourceFieldVariable var = variable(sourceType, fieldName);
            if (var != null) {
                gridVars.putIfAbsent(fieldName, var);
            }
            gridQFilters.add(new QFilter(var == null ? fieldName : var.getFullPropName(), row.getCompareType(),
                    row.getValue()));
        }
        gridFilterExecuter = rows.isEmpty() ? new GetConstValue(Boolean.TRUE)
                : new GetFilterRowsValue(rows, new ArrayList<>(gridVars.values()));

        String expression = condition == null ? null : condition.getExpression();
        if (expression == null || expression.trim().isEmpty()) {
            expressionExecuter = new GetConstValue(Boolean.TRUE);
        } else {
            List<IVariableMode> exprVars = new ArrayList<>();
            for (String name : FormulaEngine.extractVariables(expression)) {
                SourceFieldVariable var = variable(sourceType, name);
                if (var != null) {
                    exprVars.add(var);
                }
            }
            expressionExecuter = new GetExpressionValue(expression, exprVars);
        }
    }

    // a field path as a source field variable, or null when it names nothing on the source entity
    private static SourceFieldVariable variable(MainEntityType sourceType, String name) {
        FilterField field = FilterField.resolve(sourceType, name);
        return field == null ? null : new SourceFieldVariable(name, field.getFullPropName());
    }

    public List<QFilter> getGridQFilters() {
        return gridQFilters;
    }

    public IGetValueMode getGridFilterExecuter() {
        return gridFilterExecuter;
    }

    public IGetValueMode getExpressionExecuter() {
        return expressionExecuter;
    }
}
