// Stand-in for the host platform's class ExecuteLife, used to run the plug-ins here.
package kd.bos.print.core.execute;

import java.util.concurrent.atomic.AtomicInteger;

/** The life of the running print task; a heartbeat keeps it alive. The stand-in counts heartbeats. */
public class ExecuteLife {

    private static final ExecuteLife INSTANCE = new ExecuteLife();
    private static final AtomicInteger HEARTBEATS = new AtomicInteger();

    private ExecuteLife() {
    }

    public static ExecuteLife getOrCreate() {
        return INSTANCE;
    }

    public void doHeartBeat() {
        HEARTBEATS.incrementAndGet();
    }

    // ---- host entry points ----

    public static int getHeartBeatCount() {
        return HEARTBEATS.get();
    }

    public static void reset() {
        HEARTBEATS.set(0);
    }
}
