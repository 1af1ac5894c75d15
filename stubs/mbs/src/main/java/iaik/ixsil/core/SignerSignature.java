// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only, handing on to Apache Santuario.
package iaik.ixsil.core;

import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;

import org.w3c.dom.Element;

/**
 * The dsig:Signature: SignedInfo, SignatureValue and, once a key manager is set, KeyInfo.
 */
public class SignerSignature {

	private Element signature_;

	private Element signatureValue_;

	private Element keyInfo_;

	private SignerSignedInfo signedInfo_;

	SignerSignature(Element signature, URI baseURI) {
		signature_ = signature;
		Element signedInfo = (Element) signature.appendChild(Signer.createElement(signature.getOwnerDocument(), "SignedInfo"));
		signatureValue_ = (Element) signature.appendChild(Signer.createElement(signature.getOwnerDocument(), "SignatureValue"));
		signedInfo_ = new SignerSignedInfo(signedInfo, baseURI);
	}

	public SignerSignedInfo getSignerSignedInfo() {
		return signedInfo_;
	}

	public void setId(String id) {
		signature_.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id", id);
	}

	/**
	 * Fills SignedInfo (digesting every reference), canonicalizes it with the canonicalization
	 * method set, hands those bytes to the signature algorithm's input and writes what its sign
	 * returns, Base-64 encoded, into SignatureValue.
	 */
	public void sign() throws Exception {
		byte[] canonicalSignedInfo = signedInfo_.build();
		SignatureAlgorithm algorithm = signedInfo_.getSignatureAlgorithm();
		algorithm.setInput(new ByteArrayInputStream(canonicalSignedInfo));
		signatureValue_.setTextContent(new String(Utils.base64Encode(Utils.readFromInputStream(algorithm.sign())), "ASCII"));
	}

	/** the dsig:SignatureValue element, which takes a value that is computed elsewhere (Base-64 text appended) */
	public Element getSignatureDOMElement() {
		return signatureValue_;
	}

	/** puts the key manager's dsig:KeyInfo after SignatureValue */
	public void setKeyManager(KeyManagerImpl keyManager) throws Exception {
		if (keyInfo_ != null) {
			signature_.removeChild(keyInfo_);
		}
		keyInfo_ = keyManager.toElement();
		signature_.insertBefore(keyInfo_, signatureValue_.getNextSibling());
	}
}
