// Stand-in for the host platform's class FilterCondition, used to run the plug-ins here.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/** The grid part of a condition: its filter rows, all of which must hold. Filled by fastjson. */
public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        return filterRow;
    }

    public void setFilterRow(List<SimpleFilterRow> filterRow) {
        this.filterRow = filterRow;
    }
}
