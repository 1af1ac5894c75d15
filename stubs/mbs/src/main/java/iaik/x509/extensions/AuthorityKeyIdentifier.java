// Stand-in for the IAIK X.509 library (not served by any registry): called members only, handing on to BouncyCastle.
package iaik.x509.extensions;

import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;

public class AuthorityKeyIdentifier extends V3Extension {

	private byte[] keyIdentifier;

	public void setKeyIdentifier(byte[] keyIdentifier) {
		this.keyIdentifier = keyIdentifier;
	}

	protected ASN1ObjectIdentifier getObjectID() {
		return Extension.authorityKeyIdentifier;
	}

	protected ASN1Encodable toASN1Object() {
		return new org.bouncycastle.asn1.x509.AuthorityKeyIdentifier(keyIdentifier);
	}
}
