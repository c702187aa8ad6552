// Stand-in for the host platform's class KDBizException, used to run the plug-ins here.
package kd.bos.exception;

/** A business error whose message is meant for the user. */
public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }

    public KDBizException(String message, Throwable cause) {
        super(message, cause);
    }
}
