// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only.
package iaik.ixsil.exceptions;

/**
 * A string that is no valid URI reference.
 */
public class URIException extends Exception {

	public URIException(String message, Throwable cause) {
		super(message, cause);
	}
}
