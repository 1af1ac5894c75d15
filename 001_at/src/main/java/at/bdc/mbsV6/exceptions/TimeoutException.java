package at.bdc.mbsV6.exceptions;

public class TimeoutException extends SignatureCardException {

    private static final long serialVersionUID = 1L;

    /**
     * constructor
     */
    public TimeoutException() {
    }
    /**
     * @param message
     */
    public TimeoutException(String message) {
        super(message);
    }
}
