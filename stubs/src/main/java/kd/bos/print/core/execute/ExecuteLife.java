// Stand-in for the host platform's class ExecuteLife, used to run the plug-ins here.
package kd.bos.print.core.execute;

/** The life of the running print task; a heartbeat keeps it alive. The stand-in's task never times out. */
public class ExecuteLife {

    private static final ExecuteLife INSTANCE = new ExecuteLife();

    private ExecuteLife() {
    }

    public static ExecuteLife getOrCreate() {
        return INSTANCE;
    }

    public void doHeartBeat() {
    }
}
