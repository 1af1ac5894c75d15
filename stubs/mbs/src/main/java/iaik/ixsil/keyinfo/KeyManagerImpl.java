// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only.
package iaik.ixsil.keyinfo;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the signature's dsig:KeyInfo from its key providers.
 */
public class KeyManagerImpl {

	private Document document_;

	private ArrayList<KeyProviderImplX509Data> providers_ = new ArrayList<KeyProviderImplX509Data>();

	public KeyManagerImpl(Document document) {
		document_ = document;
	}

	public void addKeyProvider(KeyProviderImplX509Data provider) {
		providers_.add(provider);
	}

	/** the dsig:KeyInfo element holding each provider's elements */
	public Element toElement() throws Exception {
		Element keyInfo = document_.createElementNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_, "dsig:KeyInfo");
		for (KeyProviderImplX509Data provider : providers_) {
			provider.appendTo(keyInfo);
		}
		return keyInfo;
	}
}
