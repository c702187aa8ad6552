// Stand-in for the host platform's class Submit, used to run the plug-ins here.
package kd.bos.entity.operate;

public class Submit extends DefaultEntityOperate {
}
