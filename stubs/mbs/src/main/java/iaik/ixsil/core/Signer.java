// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only, handing on to Apache Santuario.
package iaik.ixsil.core;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.URI;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Creates an enveloped dsig:Signature at the position in the document.
 */
public class Signer {

	private Document document_;

	private SignerSignature signature_;

	/** @param baseURI the base of the references' relative URIs */
	public Signer(Document document, URI baseURI, Position position) throws Exception {
		org.apache.xml.security.Init.init();
		document_ = document;
		Element signature = createElement(document, "Signature");
		signature.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLNS_, "xmlns:dsig", IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_);
		position.insert(document.getDocumentElement(), signature);
		signature_ = new SignerSignature(signature, baseURI);
	}

	public SignerSignature getSignature() {
		return signature_;
	}

	/** the document holding the signature */
	public Document toDocument() {
		return document_;
	}

	static Element createElement(Document document, String localName) {
		return document.createElementNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_, "dsig:" + localName);
	}
}
