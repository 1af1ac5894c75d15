/*
 * Subclass of SignatureCardException whose constructors only pass message and cause upward; it
 * shares its simple name with java.io.FileNotFoundException, so the import decides which type a
 * catch clause refers to.
 */
package at.bdc.mbsV6.exceptions;

public class FileNotFoundException extends SignatureCardException {

    private static final long serialVersionUID = 1L;
    
    /**
     * constructor
     */
    public FileNotFoundException() {
    }
    /**
     * @param message
     * @param cause
     */
    public FileNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }
    /**
     * @param message
     */
    public FileNotFoundException(String message) {
        super(message);
    }
    /**
     * @param cause
     */
    public FileNotFoundException(Throwable cause) {
        super(cause);
    }
}
