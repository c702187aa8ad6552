// Stand-in for the host platform's class TXHandle, used to run the plug-ins here.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A transaction handle with its own connections; on close it commits them, or rolls them back when
 * marked.
 */
public class TXHandle implements AutoCloseable {
    private final Map<String, Connection> connections = new LinkedHashMap<>();
    private volatile boolean rollback;
    private volatile boolean closed;

    TXHandle() {
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isClosed() {
        return closed;
    }

    /** Stand-in: the transaction's connection for a database, opened on first use without autocommit. */
    public synchronized Connection getConnection(String key, Callable<Connection> opener) throws Exception {
        Connection c = connections.get(key);
        if (c == null) {
            c = opener.call();
            c.setAutoCommit(false);
            connections.put(key, c);
        }
        return c;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        TX.closed(this);
        RuntimeException error = null;
        synchronized (this) {
            for (Connection c : connections.values()) {
                try {
                    if (rollback) {
                        c.rollback();
                    } else {
                        c.commit();
                    }
                } catch (SQLException e) {
                    if (error == null) {
                        error = new IllegalStateException("transaction end failed", e);
                    }
                } finally {
                    try {
                        c.close();
                    } catch (SQLException ignored) {
                        // already closed
                    }
                }
            }
            connections.clear();
        }
        if (error != null) {
            throw error;
        }
    }
}
