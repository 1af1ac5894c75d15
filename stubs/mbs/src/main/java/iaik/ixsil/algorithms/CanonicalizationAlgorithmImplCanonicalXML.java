// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only, handing on to Apache Santuario.
package iaik.ixsil.algorithms;

import iaik.ixsil.util.URI;

import java.io.ByteArrayOutputStream;

import org.apache.xml.security.c14n.Canonicalizer;
import org.w3c.dom.Node;

/**
 * The canonicalization method of SignedInfo; the URI set selects it (Canonical XML and its variants).
 */
public class CanonicalizationAlgorithmImplCanonicalXML {

	private URI uri_;

	public void setURI(URI uri) {
		uri_ = uri;
	}

	public URI getURI() {
		return uri_;
	}

	/** the canonical form of the subtree under node, in its document's context */
	public byte[] canonicalize(Node node) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Canonicalizer.getInstance(uri_.toString()).canonicalizeSubtree(node, out);
		return out.toByteArray();
	}
}
