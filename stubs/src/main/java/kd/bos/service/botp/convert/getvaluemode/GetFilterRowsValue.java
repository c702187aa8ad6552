// Stand-in for the host platform's grid filter executor (no class of this name on the host), used to run the plug-ins here.
package kd.bos.service.botp.convert.getvaluemode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.filter.FilterRowMatcher;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.service.botp.convert.var.IVariableMode;

/** Runs a condition's compiled filter rows on one row in memory: Boolean.TRUE when every row holds. */
public class GetFilterRowsValue implements IGetValueMode {

    private final List<SimpleFilterRow> rows;
    private final List<IVariableMode> vars;

    public GetFilterRowsValue(List<SimpleFilterRow> rows, List<IVariableMode> vars) {
        this.rows = rows;
        this.vars = vars;
    }

    @Override
    public Object getValue(Map<String, DynamicProperty> fieldProps, DynamicObject row) {
        for (SimpleFilterRow r : rows) {
            Object value = RowValueReader.read(fieldProps, row, r.getFieldName());
            if (!FilterRowMatcher.test(value, r.getCompareType(), r.getValue())) {
                return Boolean.FALSE;
            }
        }
        return Boolean.TRUE;
    }

    @Override
    public List<IVariableMode> getVars() {
        return new ArrayList<>(vars);
    }
}
