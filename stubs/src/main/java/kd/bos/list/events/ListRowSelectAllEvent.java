// Stand-in for the host platform's class ListRowSelectAllEvent, used to run the plug-ins here.
package kd.bos.list.events;

/** The user ticked select-all in a list; the listeners read the list's selected rows. */
public class ListRowSelectAllEvent {
}
