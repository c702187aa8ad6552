// Stand-in for the host platform's class ClientViewProxy, used to run the plug-ins here.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IClientViewProxy;

/** The actions a view sends to the browser, recorded in order (getActions: the params of a name). */
public class ClientViewProxy implements IClientViewProxy {
    private final List<Object[]> actions = new ArrayList<>();

    @Override
    public void addAction(String actionName, Object param) {
        actions.add(new Object[]{actionName, param});
    }

    /** Host: the params of the actions of that name, in order. */
    public List<Object> getActions(String actionName) {
        List<Object> params = new ArrayList<>();
        for (Object[] a : actions) {
            if (actionName.equals(a[0])) {
                params.add(a[1]);
            }
        }
        return params;
    }
}
