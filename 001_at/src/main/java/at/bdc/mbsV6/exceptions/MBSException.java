package at.bdc.mbsV6.exceptions;

/**
 * Error of the card module: a message and one of the codes in {@link ErrorCodes}.
 */
public class MBSException extends Exception {

    private static final long serialVersionUID = 1L;

    private int errorCode;

    /**
     * @param message
     * @param errorCode
     */
    public MBSException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
