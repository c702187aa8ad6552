// Stand-in for the host platform's class FormViewPluginProxy, used to run the plug-ins here.
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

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

    public void fireInitialize() {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.initialize();
        }
    }

    public void fireRegisterListener(EventObject e) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.registerListener(e);
        }
    }

    public void fireCreateNewData(BizDataEventArgs e) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.createNewData(e);
        }
    }

    public void fireAfterCreateNewData(EventObject e) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterCreateNewData(e);
        }
    }

    public void fireAfterLoadData(EventObject e) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterLoadData(e);
        }
    }

    public void fireBeforeBindData(EventObject e) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeBindData(e);
        }
    }

    public void fireAfterBindData(EventObject e) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterBindData(e);
        }
    }

    public void firePropertyChanged(PropertyChangedArgs e) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.propertyChanged(e);
        }
    }

    public void fireBeforeDoOperation(BeforeDoOperationEventArgs e) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeDoOperation(e);
        }
    }

    public void fireAfterDoOperation(AfterDoOperationEventArgs e) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.afterDoOperation(e);
        }
    }

    public void fireCustomEvent(CustomEventArgs e) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.customEvent(e);
        }
    }

    public void fireBeforeClosed(BeforeClosedEvent e) {
        for (IFormPlugin p : new ArrayList<>(plugins)) {
            p.beforeClosed(e);
        }
    }
}
