// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only.
package iaik.ixsil.exceptions;

/**
 * Unchecked failure inside the library.
 */
public class IXSILRuntimeException extends RuntimeException {

	public IXSILRuntimeException(String message, Throwable cause) {
		super(message, cause);
	}
}
