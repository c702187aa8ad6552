// Stand-in for the host platform's class LogFactory, used to run the plug-ins here.
package kd.bos.logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Gives loggers. Errors go to System.err; other levels print nothing unless the host turns on
 * {@link #setVerbose(boolean)}. Every error line is also kept for tests ({@link #getErrors()}).
 */
public class LogFactory {

    private static volatile boolean verbose = false;
    private static final List<String> ERRORS = Collections.synchronizedList(new ArrayList<String>());

    private LogFactory() {
    }

    public static Log getLog(Class<?> clazz) {
        return new StandInLog(clazz == null ? "?" : clazz.getSimpleName());
    }

    // ---- host entry points ----

    /** When true, debug/info/warn lines are printed to System.err as well. */
    public static void setVerbose(boolean on) {
        verbose = on;
    }

    /** The error lines logged since the last reset. */
    public static List<String> getErrors() {
        synchronized (ERRORS) {
            return new ArrayList<>(ERRORS);
        }
    }

    public static void reset() {
        verbose = false;
        ERRORS.clear();
    }

    static String format(String msg, Object... args) {
        if (msg == null || args == null || args.length == 0) {
            return msg;
        }
        StringBuilder sb = new StringBuilder();
        int from = 0;
        int argIndex = 0;
        while (true) {
            int at = msg.indexOf("{}", from);
            if (at < 0 || argIndex >= args.length) {
                sb.append(msg.substring(from));
                break;
            }
            sb.append(msg, from, at).append(args[argIndex++]);
            from = at + 2;
        }
        return sb.toString();
    }

    private static final class StandInLog implements Log {
        private final String name;

        StandInLog(String name) {
            this.name = name;
        }

        private void write(String level, String msg, Throwable t) {
            boolean error = "ERROR".equals(level);
            if (error) {
                ERRORS.add(name + ": " + msg + (t == null ? "" : " (" + t + ")"));
            }
            if (error || verbose) {
                System.err.println("[" + level + "] " + name + ": " + msg);
                if (t != null) {
                    t.printStackTrace(System.err);
                }
            }
        }

        @Override
        public void info(String msg) {
            write("INFO", msg, null);
        }

        @Override
        public void info(String msg, Throwable t) {
            write("INFO", msg, t);
        }

        @Override
        public void info(String msg, Object... args) {
            write("INFO", format(msg, args), null);
        }

        @Override
        public void warn(String msg) {
            write("WARN", msg, null);
        }

        @Override
        public void error(String msg) {
            write("ERROR", msg, null);
        }

        @Override
        public void error(String msg, Throwable t) {
            write("ERROR", msg, t);
        }
    }
}
