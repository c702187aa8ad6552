// Stand-in for the host platform's interface IGetValueMode, used to run the plug-ins here.
package kd.bos.service.botp.convert.getvaluemode;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.service.botp.convert.var.IVariableMode;

/** Computes a value from a source row. */
public interface IGetValueMode {

    /**
     * fieldProps: variable name -> the row's property holding it (a row of a query has its columns
     * under aliases). A variable without a property there is read from the row by its name.
     */
    Object getValue(Map<String, DynamicProperty> fieldProps, DynamicObject row);

    List<IVariableMode> getVars();
}
