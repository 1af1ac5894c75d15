// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only.
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.URI;

/**
 * Base of a digest method of a reference.
 */
public abstract class DigestAlgorithm {

	/** the DigestMethod's Algorithm URI */
	protected URI uri_;

	public void setURI(URI uri) {
		uri_ = uri;
	}

	public URI getURI() {
		return uri_;
	}

	/** the digest value of the reference's transformed data */
	public abstract byte[] digest(byte[] data) throws AlgorithmException;
}
