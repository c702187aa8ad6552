// Stand-in for the host platform's class FormViewPluginProxy, used to run the plug-ins here.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;

/** A view's plug-ins, in order; each fire method calls every plug-in's callback. */
public class FormViewPluginProxy {
    private final List<IFormPlugin> plugins = new ArrayList<>();

    public void addPlugin(IFormPlugin plugin) {
        plugins.add(plugin);
    }

    public List<IFormPlugin> getPlugIns() {
        return Collections.unmodifiableList(plugins);
    }

    /** Calls every plug-in (over a copy: a callback may add one). */
    private void fire(Consumer<IFormPlugin> callback) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            callback.accept(p);
        }
    }

    public void fireInitialize() {
        fire(IFormPlugin::initialize);
    }

    public void fireRegisterListener(EventObject e) {
        fire(p -> p.registerListener(e));
    }

    public void fireCreateNewData(BizDataEventArgs e) {
        fire(p -> p.createNewData(e));
    }

    public void fireAfterCreateNewData(EventObject e) {
        fire(p -> p.afterCreateNewData(e));
    }

    public void fireAfterBindData(EventObject e) {
        fire(p -> p.afterBindData(e));
    }

    public void firePropertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    public void fireBeforeDoOperation(BeforeDoOperationEventArgs e) {
        fire(p -> p.beforeDoOperation(e));
    }

    public void fireAfterDoOperation(AfterDoOperationEventArgs e) {
        fire(p -> p.afterDoOperation(e));
    }

    public void fireCustomEvent(CustomEventArgs e) {
        fire(p -> p.customEvent(e));
    }

    public void fireBeforeClosed(BeforeClosedEvent e) {
        fire(p -> p.beforeClosed(e));
    }
}
