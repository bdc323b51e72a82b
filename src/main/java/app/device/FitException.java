package app.device;

import java.io.IOException;

/** Runtime exception for FIT processing errors */
public class FitException extends RuntimeException {

    /**
     * Changing this breaks deserialization of instances serialized with the current value.
     */
    private static final long serialVersionUID = 970213851171816735L;

    /**
     * Constructor.
     */
    public FitException() {
        super();
    }

    /**
     * Constructor.
     *
     * @param message The exception message.
     */
    public FitException(String message) {
        super(message);
    }

    /**
     * Constructor.
     *
     * @param cause The IO Exception that caused this fit exception
     */
    public FitException(IOException cause) {
        // Only an IOException is accepted as a cause; it stays reachable through getCause().
        super(cause);
    }

}
