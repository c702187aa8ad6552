// Stand-in for the host platform's class CRCondition, used to run the plug-ins here.
package kd.bos.entity.botp;

import kd.bos.entity.filter.FilterCondition;

/**
 * A rule condition, stored as JSON:
 * {"expression": "...", "filterCondition": {"filterRow": [{"fieldName", "compareType", "value"}]}}.
 * Both parts must hold; an empty part holds. Filled by fastjson.
 */
public class CRCondition {

    private String expression;
    private FilterCondition filterCondition = new FilterCondition();

    public String getExpression() {
        return expression;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public FilterCondition getFilterCondition() {
        return filterCondition;
    }

    public void setFilterCondition(FilterCondition filterCondition) {
        this.filterCondition = filterCondition;
    }
}
