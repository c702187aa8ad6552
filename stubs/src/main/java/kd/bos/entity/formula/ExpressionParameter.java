// Stand-in for the host platform's class ExpressionParameter, used to run the plug-ins here.
package kd.bos.entity.formula;

/** A formula together with the row model it reads. */
public class ExpressionParameter {

    private final BOSExpression expression;

    public ExpressionParameter(String expression, RowDataModel rowDataModel) {
        this.expression = new BOSExpression(expression);
    }

    public BOSExpression getBOSExpression() {
        return expression;
    }
}
