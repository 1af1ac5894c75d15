/*
 * SignatureCardException that can also carry a retry count, stored through setRetries and read
 * through getRetries; the constructors forward only message and cause.
 */
package at.bdc.mbsV6.exceptions;

public class InvalidPINException extends SignatureCardException {

    private static final long serialVersionUID = 1L;
    /**
     * None of the constructors sets this, so it stays 0 until setRetries is called.
     */
    private int retries;
    
    /**
     * constructor
     */
    public InvalidPINException() {
    }
    /**
     * @param message
     * @param cause
     */
    public InvalidPINException(String message, Throwable cause) {
        super(message, cause);
    }
    /**
     * @param message
     */
    public InvalidPINException(String message) {
        super(message);
    }
    /**
     * @param cause
     */
    public InvalidPINException(Throwable cause) {
        super(cause);
    }
    
    /**
     * @param retries
     */
    public void setRetries (int retries) {
        this.retries = retries;
        
    }
    
    public int getRetries() { 
        return this.retries; 
    }
}
