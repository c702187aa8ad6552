// Stand-in for the host platform's interface IClientViewProxy, used to run the plug-ins here.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String actionName, Object param);
}
