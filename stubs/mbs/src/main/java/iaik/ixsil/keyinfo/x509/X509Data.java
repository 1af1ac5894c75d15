// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only, handing on to the JDK.
package iaik.ixsil.keyinfo.x509;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.Utils;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * A dsig:X509Data with its certificates as dsig:X509Certificate (Base-64 DER).
 */
public class X509Data {

	private ArrayList<X509Certificate> certificates_ = new ArrayList<X509Certificate>();

	public void insertHintAt(X509Certificate certificate, int index) {
		certificates_.add(index, certificate);
	}

	public Element toElement(Document doc) throws CertificateEncodingException {
		Element x509Data = doc.createElementNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_, "dsig:X509Data");
		for (X509Certificate certificate : certificates_) {
			x509Data.appendChild(doc.createElementNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_, "dsig:X509Certificate"))
					.setTextContent(new String(Utils.base64Encode(certificate.getEncoded())));
		}
		return x509Data;
	}
}
