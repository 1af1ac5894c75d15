/*
 * Has just an explicit no-argument constructor, so no message or cause.
 */
package at.bdc.mbsV6.exceptions;

public class PINFormatException extends SignatureCardException {

    private static final long serialVersionUID = 1L;

    /** constructor
     */
    public PINFormatException() {
    }
}
