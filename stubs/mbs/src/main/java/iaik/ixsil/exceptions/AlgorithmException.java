// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only.
package iaik.ixsil.exceptions;

/**
 * Failure of a signature, digest, canonicalization or transform algorithm.
 */
public class AlgorithmException extends Exception {

	public AlgorithmException(String message) {
		super(message);
	}

	public AlgorithmException(String message, Throwable cause) {
		super(message, cause);
	}
}
