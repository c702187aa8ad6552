// Stand-in for the host platform's class AbstractPrintPlugin, used to run the plug-ins here.
package kd.bos.print.core.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.plugin.event.BeforeOutputWidgetEvent;
import kd.bos.print.core.plugin.event.CustomDataLoadEvent;

/**
 * Base of print plug-ins. The host (the print engine, a test) sets the main data row being
 * printed and the total pages per printed bill (keyed by the bill's pk as a string), then
 * calls loadCustomData / beforeOutputWidget.
 */
public abstract class AbstractPrintPlugin {

    private Map<String, Integer> totalPageMap = new HashMap<>();
    private DataRowSet mainDataVisitor;

    public void loadCustomData(CustomDataLoadEvent evt) {
    }

    public void beforeOutputWidget(BeforeOutputWidgetEvent evt) {
    }

    /** Total pages of each printed bill, by the bill's pk as a string. */
    public Map<String, Integer> getTotalPageMap() {
        return totalPageMap;
    }

    /** The main data row currently printed (fields by key, e.g. "id"). */
    public DataRowSet getMainDataVisitor() {
        return mainDataVisitor;
    }

    // ---- host entry points ----

    public void setTotalPageMap(Map<String, Integer> totalPageMap) {
        this.totalPageMap = totalPageMap == null ? new HashMap<String, Integer>() : totalPageMap;
    }

    public void setMainDataVisitor(DataRowSet mainDataVisitor) {
        this.mainDataVisitor = mainDataVisitor;
    }
}
