// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only, handing on to Apache Santuario.
package iaik.ixsil.core;

import iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXML;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.URI;

import java.util.ArrayList;

import org.w3c.dom.Element;

/**
 * The dsig:SignedInfo: canonicalization method, signature method and the references added.
 */
public class SignerSignedInfo {

	private Element signedInfo_;

	private URI baseURI_;

	private CanonicalizationAlgorithmImplCanonicalXML canonicalization_;

	private SignatureAlgorithm signatureAlgorithm_;

	private ArrayList<SignerReference> references_ = new ArrayList<SignerReference>();

	SignerSignedInfo(Element signedInfo, URI baseURI) {
		signedInfo_ = signedInfo;
		baseURI_ = baseURI;
	}

	public void setCanonicalizationAlgorithm(CanonicalizationAlgorithmImplCanonicalXML canonicalization) {
		canonicalization_ = canonicalization;
	}

	public void setSignatureAlgorithm(SignatureAlgorithm signatureAlgorithm) {
		signatureAlgorithm_ = signatureAlgorithm;
	}

	SignatureAlgorithm getSignatureAlgorithm() {
		return signatureAlgorithm_;
	}

	/** a new reference into the signed document; it is signed once added */
	public SignerReference createReference() {
		return new SignerReference(signedInfo_.getOwnerDocument(), baseURI_);
	}

	public void addReference(SignerReference reference) {
		references_.add(reference);
	}

	/** writes the children of SignedInfo and returns its canonical form */
	byte[] build() throws Exception {
		while (signedInfo_.hasChildNodes()) {
			signedInfo_.removeChild(signedInfo_.getFirstChild());
		}
		Element method = (Element) signedInfo_.appendChild(Signer.createElement(signedInfo_.getOwnerDocument(), "CanonicalizationMethod"));
		method.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm", canonicalization_.getURI().toString());
		signedInfo_.appendChild(signatureAlgorithm_.toElement(signedInfo_.getOwnerDocument()));
		for (SignerReference reference : references_) {
			signedInfo_.appendChild(reference.toElement());
		}
		return canonicalization_.canonicalize(signedInfo_);
	}
}
