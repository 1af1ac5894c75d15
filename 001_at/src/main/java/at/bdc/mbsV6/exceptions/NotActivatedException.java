/*
 * Subclass of SignatureCardException adding no fields or behaviour; callers can catch it
 * separately or through the base type, and its constructors simply forward message and cause.
 */
package at.bdc.mbsV6.exceptions;

public class NotActivatedException extends SignatureCardException {

    private static final long serialVersionUID = 1L;
    
    /**
     * constructor
     */
    public NotActivatedException() {
    }
    /**
     * @param message
     * @param cause
     */
    public NotActivatedException(String message, Throwable cause) {
        super(message, cause);
    }
    /**
     * @param message
     */
    public NotActivatedException(String message) {
        super(message);
    }
    /**
     * @param cause
     */
    public NotActivatedException(Throwable cause) {
        super(cause);
    }
}
