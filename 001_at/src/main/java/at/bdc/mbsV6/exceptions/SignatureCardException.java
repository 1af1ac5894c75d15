/*
 * Common checked base type for the card-related exceptions derived from it, such as
 * CancelledException and InvalidPINException; it adds nothing to Exception beyond forwarding
 * message and cause.
 */
package at.bdc.mbsV6.exceptions;

public class SignatureCardException extends Exception {

    private static final long serialVersionUID = 1L;
    
    /**
     * constructor
     */
    public SignatureCardException() {
    }
    /**
     * @param message
     * @param cause
     */
    public SignatureCardException(String message, Throwable cause) {
        super(message, cause);
    }
    /**
     * @param message
     */
    public SignatureCardException(String message) {
        super(message);
    }
    /**
     * @param cause
     */
    public SignatureCardException(Throwable cause) {
        super(cause);
    }
}
