// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only.
package iaik.ixsil.keyinfo.x509;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Contributes dsig:X509Data elements to KeyInfo.
 */
public class KeyProviderImplX509Data {

	private Document document_;

	private ArrayList<X509Data> x509Data_ = new ArrayList<X509Data>();

	public KeyProviderImplX509Data(Document document) {
		document_ = document;
	}

	public void insertX509DataAt(X509Data x509Data, int index) {
		x509Data_.add(index, x509Data);
	}

	public void appendTo(Element keyInfo) throws Exception {
		for (X509Data x509Data : x509Data_) {
			keyInfo.appendChild(x509Data.toElement(document_));
		}
	}
}
