// Stand-in for the host platform's class GetConstValue, used to run the plug-ins here.
package kd.bos.service.botp.convert.getvaluemode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.var.IVariableMode;

/** A constant, whatever the row. */
public class GetConstValue implements IGetValueMode {

    private final Object constValue;

    public GetConstValue(Object constValue) {
        this.constValue = constValue;
    }

    public Object getConstValue() {
        return constValue;
    }

    @Override
    public Object getValue(Map<String, DynamicProperty> fieldProps, DynamicObject row) {
        return constValue;
    }

    @Override
    public List<IVariableMode> getVars() {
        return new ArrayList<>();
    }
}
