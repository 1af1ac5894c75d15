// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only, handing on to Apache Santuario.
package iaik.ixsil.core;

import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A dsig:Reference. Its data is the explicit data where set, else what the URI names (the empty
 * URI: the document without comments); its transforms run on it in order, and the digest is taken
 * over the result.
 */
public class SignerReference {

	private Document document_;

	private URI baseURI_;

	private URI uri_;

	private String id_;

	private DigestAlgorithm digestAlgorithm_;

	private ArrayList<Transform> transforms_ = new ArrayList<Transform>();

	private byte[] explicitData_;

	/** the data after all transforms, as digested */
	private byte[] transformed_;

	SignerReference(Document document, URI baseURI) {
		document_ = document;
		baseURI_ = baseURI;
	}

	public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm) {
		digestAlgorithm_ = digestAlgorithm;
	}

	public void setURI(URI uri) {
		uri_ = uri;
	}

	public void setId(String id) {
		id_ = id;
	}

	public void insertTransformAt(Transform transform, int index) {
		transforms_.add(index, transform);
	}

	/** the data the transforms start from instead of the URI's resource; the flag is not used by this stand-in */
	public void setExplicitData(InputStream data, boolean flag) throws Exception {
		explicitData_ = Utils.readFromInputStream(data);
	}

	/**
	 * Runs the first count transforms on the reference's data; when that is all of them, their
	 * result is what the digest is taken over.
	 * @return the result as an InputStream (a node-set as Canonical XML) when octetStream, else as Santuario's XMLSignatureInput
	 */
	public Object processTransforms(int count, boolean octetStream) throws Exception {
		XMLSignatureInput data;
		if (explicitData_ != null) {
			data = new XMLSignatureInput(explicitData_);
		} else if (uri_.toString().length() == 0) {
			data = new XMLSignatureInput(document_);
			data.setExcludeComments(true);
		} else {
			throw new URIException("Reference " + uri_ + " needs explicit data", null);
		}
		for (int i = 0; i < count; i++) {
			data = transforms_.get(i).transform(data, transforms_.get(i).toElement(document_), baseURI_);
			IXSILInit.debug("Reference " + uri_ + ": transform " + i + " done");
		}
		byte[] bytes = data.getBytes();
		if (count == transforms_.size()) {
			transformed_ = bytes;
		}
		return octetStream ? new ByteArrayInputStream(bytes) : data;
	}

	/** the dsig:Reference element with the digest over the transformed data */
	Element toElement() throws Exception {
		Element reference = Signer.createElement(document_, "Reference");
		if (id_ != null) {
			reference.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Id", id_);
		}
		reference.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "URI", uri_.toString());
		if (!transforms_.isEmpty()) {
			Element transforms = (Element) reference.appendChild(Signer.createElement(document_, "Transforms"));
			for (Transform transform : transforms_) {
				transforms.appendChild(transform.toElement(document_));
			}
		}
		Element method = (Element) reference.appendChild(Signer.createElement(document_, "DigestMethod"));
		method.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm", digestAlgorithm_.getURI().toString());
		if (transformed_ == null) {
			processTransforms(transforms_.size(), true);
		}
		byte[] digest = digestAlgorithm_.digest(transformed_);
		reference.appendChild(Signer.createElement(document_, "DigestValue")).setTextContent(new String(Utils.base64Encode(digest), "ASCII"));
		IXSILInit.debug("Reference " + uri_ + ": digest over " + transformed_.length + " bytes");
		return reference;
	}
}
