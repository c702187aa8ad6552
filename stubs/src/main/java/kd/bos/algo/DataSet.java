// Stand-in for the host platform's interface DataSet, used to run the plug-ins here.
package kd.bos.algo;

import java.util.Iterator;

/**
 * Rows of a query, read once from the front.
 */
public interface DataSet extends Iterator<Row>, AutoCloseable {
    @Override
    boolean hasNext();

    @Override
    Row next();

    @Override
    void close();
}
