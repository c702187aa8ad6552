// Stand-in for the host platform's class AbstractListPlugin, used to run the plug-ins here.
package kd.bos.list.plugin;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.events.ListRowClickEvent;

/** Base of list plug-ins; the list's BillList calls listRowClick when the host clicks a row. */
public abstract class AbstractListPlugin extends AbstractFormPlugin {
    public void listRowClick(ListRowClickEvent evt) {
    }
}
