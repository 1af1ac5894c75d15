/*
 * Checked exception derived from SignatureCardException; every constructor only hands its message
 * or cause to the superclass, so getMessage and getCause behave as in Exception, and the
 * no-argument form leaves both null.
 */
package at.bdc.mbsV6.exceptions;

public class SecurityStatusNotSatisfiedException extends SignatureCardException {

    private static final long serialVersionUID = 1L;

    /**
     * constructor
     */
    public SecurityStatusNotSatisfiedException() {
    }
    /**
     * @param message
     * @param cause
     */
    public SecurityStatusNotSatisfiedException(String message, Throwable cause) {
        super(message, cause);
    }
    /**
     * @param message
     */
    public SecurityStatusNotSatisfiedException(String message) {
        super(message);
    }
    /**
     * @param cause
     */
    public SecurityStatusNotSatisfiedException(Throwable cause) {
        super(cause);
    }
}
