// Stand-in for the host platform's interface Log, used to run the plug-ins here.
package kd.bos.logging;

/** A logger. Messages may hold "{}" placeholders, filled from the arguments in order. */
public interface Log {

    void info(String msg);

    void info(String msg, Throwable t);

    void info(String msg, Object... args);

    void warn(String msg);

    void error(String msg);

    void error(String msg, Throwable t);
}
