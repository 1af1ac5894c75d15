/*
 * Checked exception in the SignatureCardException hierarchy; each constructor only forwards its
 * message and/or cause to the matching superclass constructor, and the no-argument one leaves both
 * null.
 */
package at.bdc.mbsV6.exceptions;

public class CancelledException extends SignatureCardException {

    private static final long serialVersionUID = 1L;
    
    
    /**
     * constructor
     */
    public CancelledException() {
    }
    /**
     * @param message
     * @param cause
     */
    public CancelledException(String message, Throwable cause) {
        super(message, cause);
    }
    /**
     * @param message
     */
    public CancelledException(String message) {
        super(message);
    }
    /**
     * @param cause
     */
    public CancelledException(Throwable cause) {
        super(cause);
    }
}
