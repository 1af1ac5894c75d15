// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only.
package iaik.ixsil.algorithms;

import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.util.URI;

import java.io.InputStream;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Base of a signature method. SignerSignature.sign hands the canonical SignedInfo to input_, calls
 * sign and writes what it returns into SignatureValue.
 */
public abstract class SignatureAlgorithm {

	/** the SignatureMethod's Algorithm URI */
	protected URI uri_;

	/** the canonicalized SignedInfo */
	protected InputStream input_;

	public void setURI(URI uri) {
		uri_ = uri;
	}

	public URI getURI() {
		return uri_;
	}

	public void setInput(InputStream input) {
		input_ = input;
	}

	/** the signature value over input_ */
	public abstract InputStream sign() throws AlgorithmException;

	/** the dsig:SignatureMethod element */
	public abstract Element toElement(Document signatureDOMDoc) throws AlgorithmException;
}
