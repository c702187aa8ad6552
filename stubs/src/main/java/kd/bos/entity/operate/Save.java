// Stand-in for the host platform's class Save, used to run the plug-ins here.
package kd.bos.entity.operate;

public class Save extends DefaultEntityOperate {
}
