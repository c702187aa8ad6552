// Stand-in for the host platform's class KDException, used to run the plug-ins here.
package kd.bos.exception;

/** The platform's base runtime exception. */
public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }

    public KDException(String message, Throwable cause) {
        super(message, cause);
    }
}
