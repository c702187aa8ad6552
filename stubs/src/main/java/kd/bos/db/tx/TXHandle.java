// Stand-in for the host platform's class TXHandle, used to run the plug-ins here.
package kd.bos.db.tx;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * A transaction handle. A handle that joins an outer one (required) shares its connections and
 * rollback mark; the handle that owns the transaction commits, or rolls back when marked, on close.
 */
public class TXHandle implements AutoCloseable {
    public static final String REQUIRES_NEW = "requiresNew";
    public static final String REQUIRED = "required";

    private final String name;
    private final String propagation;
    private final TXHandle owner;
    private final Map<String, Connection> connections = new LinkedHashMap<>();
    private volatile boolean rollback;
    private volatile boolean closed;

    TXHandle(String name, String propagation, TXHandle owner) {
        this.name = name;
        this.propagation = propagation;
        this.owner = owner;
    }

    public void markRollback() {
        rollback = true;
        if (owner != null) {
            owner.markRollback();
        }
    }

    public boolean isRollback() {
        return rollback;
    }

    public boolean isClosed() {
        return closed;
    }

    public String getName() {
        return name;
    }

    public String getPropagation() {
        return propagation;
    }

    /** Stand-in: the handle that owns the transaction (this one unless it joined an outer one). */
    public TXHandle getOwner() {
        return owner == null ? this : owner;
    }

    /** Stand-in: the transaction's connection for a database, opened on first use without autocommit. */
    public synchronized Connection getConnection(String key, Callable<Connection> opener) throws Exception {
        if (owner != null) {
            return owner.getConnection(key, opener);
        }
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
        if (owner != null) {
            return;
        }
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

    @Override
    public String toString() {
        return "TXHandle[" + propagation + (name == null ? "" : " " + name) + (rollback ? ", rollback" : "") + "]";
    }
}
