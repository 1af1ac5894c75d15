/*
 * SignatureCardException subclass with no state of its own; its four constructors pass message and
 * cause to the superclass unchanged, and the no-argument form leaves both null.
 */
package at.bdc.mbsV6.exceptions;

public class LockedException extends SignatureCardException {

    private static final long serialVersionUID = 1L;

    /**
     * constructor
     */
    public LockedException() {
    }
    /**
     * @param message
     * @param cause
     */
    public LockedException(String message, Throwable cause) {
        super(message, cause);
    }
    /**
     * @param message
     */
    public LockedException(String message) {
        super(message);
    }
    /**
     * @param cause
     */
    public LockedException(Throwable cause) {
        super(cause);
    }
}
