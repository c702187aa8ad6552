// Stand-in for the host platform's class BeforeClosedEvent, used to run the plug-ins here.
package kd.bos.form.events;

/** Before a view closes. */
public class BeforeClosedEvent {
}
