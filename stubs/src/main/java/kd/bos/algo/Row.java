// Stand-in for the host platform's interface Row, used to run the plug-ins here.
package kd.bos.algo;

import java.util.Date;

/**
 * One row of a DataSet; fields are found by name (case-insensitive) or by index from 0.
 */
public interface Row {
    Object get(int index);

    String getString(String field);

    Long getLong(String field);

    Integer getInteger(String field);

    Date getDate(String field);
}
