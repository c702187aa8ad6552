// Stand-in for the host platform's class CloseCallBack, used to run the plug-ins here.
package kd.bos.form;

import java.io.Serializable;

/**
 * Who hears that a shown form closed: a plug-in object, or a class named by its name (a plug-in of
 * the opener of that class, else a new instance of it).
 */
public class CloseCallBack implements Serializable {
    private static final long serialVersionUID = 1L;
    private String className;
    private String actionId;
    private transient Object plugin;

    public CloseCallBack(String className, String actionId) {
        this.className = className;
        this.actionId = actionId;
    }

    public CloseCallBack(Object plugin, String actionId) {
        this.plugin = plugin;
        this.className = plugin == null ? null : plugin.getClass().getName();
        this.actionId = actionId;
    }

    public String getClassName() {
        return className;
    }

    public String getActionId() {
        return actionId;
    }

    public Object getPlugin() {
        return plugin;
    }
}
