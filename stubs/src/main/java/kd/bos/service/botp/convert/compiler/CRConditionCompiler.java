// Stand-in for the host platform's class CRConditionCompiler, used to run the plug-ins here.
package kd.bos.service.botp.convert.compiler;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.filter.FilterField;
import kd.bos.entity.filter.FilterRowMatcher;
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
        List<GetFilterRowsValue.Row> rows = new ArrayList<>();
        Map<String, IVariableMode> gridVars = new LinkedHashMap<>();
        if (condition != null && condition.getFilterCondition() != null
                && condition.getFilterCondition().getFilterRow() != null) {
            for (SimpleFilterRow row : condition.getFilterCondition().getFilterRow()) {
                if (row == null || row.getFieldName() == null || row.getFieldName().trim().isEmpty()) {
                    continue;
                }
                String fieldName = row.getFieldName().trim();
                String op = FilterRowMatcher.normalizeOp(row.getCompareType());
                if (op == null) {
                    throw new IllegalArgumentException("unknown compare type: " + row.getCompareType()
                            + " (field " + fieldName + ")");
                }
                Object value = FilterRowMatcher.targetValue(op, row.getValue());
                FilterField field = FilterField.resolve(sourceType, fieldName);
                String fullPropName = fieldName;
                if (field != null) {
                    value = FilterRowMatcher.coerce(value, field.getPropertyType());
                    fullPropName = field.getFullPropName();
                    gridVars.putIfAbsent(fieldName, new SourceFieldVariable(fieldName, fullPropName));
                }
                rows.add(new GetFilterRowsValue.Row(fieldName, op, value));
                Object qValue = value instanceof List ? ((List<?>) value).toArray() : value;
                gridQFilters.add(new QFilter(fullPropName, op, qValue));
            }
        }
        gridFilterExecuter = rows.isEmpty() ? new GetConstValue(Boolean.TRUE)
                : new GetFilterRowsValue(rows, new ArrayList<>(gridVars.values()));

        String expression = condition == null ? null : condition.getExpression();
        if (expression == null || expression.trim().isEmpty()) {
            expressionExecuter = new GetConstValue(Boolean.TRUE);
        } else {
            List<IVariableMode> exprVars = new ArrayList<>();
            for (String var : FormulaEngine.extractVariables(expression)) {
                FilterField field = FilterField.resolve(sourceType, var);
                if (field != null) {
                    exprVars.add(new SourceFieldVariable(var, field.getFullPropName()));
                }
            }
            expressionExecuter = new GetExpressionValue(expression, exprVars);
        }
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
