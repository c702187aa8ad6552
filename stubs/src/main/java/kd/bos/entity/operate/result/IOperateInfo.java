// Stand-in for the host platform's interface IOperateInfo, used to run the plug-ins here.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();
}
