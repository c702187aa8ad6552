// Stand-in for the host platform's class TX, used to run the plug-ins here.
package kd.bos.db.tx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

/**
 * Opens transaction handles. Handles nest per thread; DB runs the statements of a thread inside the
 * innermost open handle on that handle's connection, committed or rolled back when it closes.
 */
public class TX {
    private static final ThreadLocal<Deque<TXHandle>> STACK = ThreadLocal.withInitial(ArrayDeque::new);
    private static final List<TXHandle> OPENED = new ArrayList<>();

    private TX() {
    }

    public static TXHandle requiresNew() {
        TXHandle handle = new TXHandle();
        STACK.get().push(handle);
        synchronized (OPENED) {
            OPENED.add(handle);
        }
        return handle;
    }

    /** The name only labels the transaction. */
    public static TXHandle requiresNew(String name) {
        return requiresNew();
    }

    /** Stand-in: the innermost open handle of this thread, or null. */
    public static TXHandle current() {
        return STACK.get().peek();
    }

    /** Host entry point: every handle opened since the last reset, in order. */
    public static List<TXHandle> getOpenedHandles() {
        synchronized (OPENED) {
            return new ArrayList<>(OPENED);
        }
    }

    /** Host entry point: closes this thread's open handles (rolled back) and forgets the recorded ones. */
    public static void reset() {
        Deque<TXHandle> stack = STACK.get();
        while (!stack.isEmpty()) {
            TXHandle h = stack.peek();
            h.markRollback();
            h.close();
        }
        synchronized (OPENED) {
            OPENED.clear();
        }
    }

    static void closed(TXHandle handle) {
        STACK.get().remove(handle);
    }
}
