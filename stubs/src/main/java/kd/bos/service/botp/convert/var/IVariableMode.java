// Stand-in for the host platform's interface IVariableMode, used to run the plug-ins here.
package kd.bos.service.botp.convert.var;

/** A variable an executor reads. */
public interface IVariableMode {

    /** The variable's name: the field path as the condition writes it. */
    String getVar();
}
