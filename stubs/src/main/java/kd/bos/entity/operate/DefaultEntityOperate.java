// Stand-in for the host platform's class DefaultEntityOperate, used to run the plug-ins here.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;
import kd.bos.form.operate.FormOperate;

/** An entity operation; its server result is what the host set (see FormOperate). */
public class DefaultEntityOperate extends FormOperate {

    /** Host entry point: the operation object a view creates for a type ("save", "submit", other). */
    public static DefaultEntityOperate create(IFormView view, String entityId, String operateKey, String type,
            OperateOption option) {
        DefaultEntityOperate operate;
        if ("save".equals(type)) {
            operate = new Save();
        } else if ("submit".equals(type)) {
            operate = new Submit();
        } else {
            operate = new DefaultEntityOperate();
        }
        operate.setContext(view, entityId, operateKey, type, option);
        return operate;
    }
}
