// Stand-in for the host platform's class CustomEventArgs, used to run the plug-ins here.
package kd.bos.form.events;

/** A custom event fired at a view's plug-ins (FormViewPluginProxy.fireCustomEvent). */
public class CustomEventArgs {
    private final Object source;
    private final String key;
    private final String eventName;
    private final String eventArgs;

    public CustomEventArgs(Object source, String key, String eventName, String eventArgs) {
        this.source = source;
        this.key = key;
        this.eventName = eventName;
        this.eventArgs = eventArgs;
    }

    public Object getSource() {
        return source;
    }

    public String getKey() {
        return key;
    }

    public String getEventName() {
        return eventName;
    }

    public String getEventArgs() {
        return eventArgs;
    }
}
