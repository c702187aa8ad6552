// Stand-in for the host platform's class CustomDataSource, used to run the plug-ins here.
package kd.bos.print.core.data.datasource;

import java.util.ArrayList;
import java.util.List;

import kd.bos.print.core.data.DataRowSet;

/** A custom data source of a print template: its name, the fields it queries, and the main data's first row. */
public class CustomDataSource {

    private String dsName;
    private List<String> queryField = new ArrayList<>();
    private DataRowSet mainDataRow;

    public CustomDataSource() {
    }

    public CustomDataSource(String dsName, List<String> queryField, DataRowSet mainDataRow) {
        this.dsName = dsName;
        setQueryField(queryField);
        this.mainDataRow = mainDataRow;
    }

    public String getDsName() {
        return dsName;
    }

    public void setDsName(String dsName) {
        this.dsName = dsName;
    }

    public List<String> getQueryField() {
        return queryField;
    }

    public void setQueryField(List<String> queryField) {
        this.queryField = queryField == null ? new ArrayList<String>() : new ArrayList<>(queryField);
    }

    /** The first row of the template's main data source. */
    public DataRowSet getMainDataRow() {
        return mainDataRow;
    }

    public void setMainDataRow(DataRowSet mainDataRow) {
        this.mainDataRow = mainDataRow;
    }
}
