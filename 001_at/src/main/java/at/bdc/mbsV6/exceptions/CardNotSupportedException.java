/*
 * Checked exception that extends Exception directly rather than SignatureCardException, so a catch
 * of SignatureCardException does not intercept it; the constructors just forward message and cause
 * to Exception.
 */
package at.bdc.mbsV6.exceptions;

public class CardNotSupportedException extends java.lang.Exception {
    
    private static final long serialVersionUID = 1L;
    
    
    /**
     * constructor
     */
    public CardNotSupportedException() {
    }
    /**
     * @param message
     * @param cause
     */
    public CardNotSupportedException(String message, Throwable cause) {
        super(message, cause);
    }
    /**
     * @param message
     */
    public CardNotSupportedException(String message) {
        super(message);
    }
    /**
     * @param cause
     */
    public CardNotSupportedException(Throwable cause) {
        super(cause);
    }
}
