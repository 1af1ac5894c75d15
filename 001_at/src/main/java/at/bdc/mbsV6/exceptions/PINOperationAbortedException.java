/*
 * SignatureCardException subclass with no extra state; the message and cause constructors delegate
 * directly, the no-argument one leaves both null, and a handler catching the base type also
 * receives it.
 */
package at.bdc.mbsV6.exceptions;

public class PINOperationAbortedException extends SignatureCardException {

    private static final long serialVersionUID = 1L;

    public PINOperationAbortedException() {
    }
    /**
     * @param message
     * @param cause
     */
    public PINOperationAbortedException(String message, Throwable cause) {
        super(message, cause);
    }
    /**
     * @param message
     */
    public PINOperationAbortedException(String message) {
        super(message);
    }
    /**
     * @param cause
     */
    public PINOperationAbortedException(Throwable cause) {
        super(cause);
    }
}
