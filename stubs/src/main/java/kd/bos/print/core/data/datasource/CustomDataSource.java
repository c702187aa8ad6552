// Stand-in for the host platform's class CustomDataSource, used to run the plug-ins here.
package kd.bos.print.core.data.datasource;

import java.util.List;

import kd.bos.print.core.data.DataRowSet;

/** A custom data source of a print template: its name, the fields it queries, and the main data's first row. */
public class CustomDataSource {

    private final String dsName;
    private final List<String> queryField;
    private final DataRowSet mainDataRow;

    public CustomDataSource(String dsName, List<String> queryField, DataRowSet mainDataRow) {
        this.dsName = dsName;
        this.queryField = queryField;
        this.mainDataRow = mainDataRow;
    }

    public String getDsName() {
        return dsName;
    }

    public List<String> getQueryField() {
        return queryField;
    }

    /** The first row of the template's main data source. */
    public DataRowSet getMainDataRow() {
        return mainDataRow;
    }
}
