// Stand-in for the host platform's class CustomDataLoadEvent, used to run the plug-ins here.
package kd.bos.print.core.plugin.event;

import java.util.List;

import kd.bos.print.core.data.DataRowSet;
import kd.bos.print.core.data.datasource.CustomDataSource;

/** Asks a print plug-in to fill a custom data source: the plug-in adds rows to getCustomDataRows(). */
public class CustomDataLoadEvent {

    private final CustomDataSource dataSource;
    private final List<DataRowSet> customDataRows;

    public CustomDataLoadEvent(CustomDataSource dataSource, List<DataRowSet> customDataRows) {
        this.dataSource = dataSource;
        this.customDataRows = customDataRows;
    }

    public CustomDataSource getDataSource() {
        return dataSource;
    }

    public List<DataRowSet> getCustomDataRows() {
        return customDataRows;
    }
}
