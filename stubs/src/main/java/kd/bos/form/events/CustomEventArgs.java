// Stand-in for the host platform's class CustomEventArgs, used to run the plug-ins here.
package kd.bos.form.events;

/**
 * A custom event fired at a view's plug-ins (FormViewPluginProxy.fireCustomEvent). The plug-ins tell
 * events apart by their class; none reads the source, key, name or args, so they are not kept.
 */
public class CustomEventArgs {
    public CustomEventArgs(Object source, String key, String eventName, String eventArgs) {
    }
}
