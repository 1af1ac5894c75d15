/*
 * Offers only a no-argument constructor, so it carries no message or cause.
 */
package at.bdc.mbsV6.exceptions;

public class PINConfirmationException extends SignatureCardException {
    
    private static final long serialVersionUID = 1L;
    
    public  PINConfirmationException() {
        super();
                
    }
}
