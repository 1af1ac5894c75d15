// Stand-in for the IAIK X.509 library (not served by any registry): called members only, handing on to BouncyCastle.
package iaik.x509.extensions;

import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;

public class BasicConstraints extends V3Extension {

	private final boolean ca;

	public BasicConstraints(boolean ca) {
		this.ca = ca;
	}

	protected ASN1ObjectIdentifier getObjectID() {
		return Extension.basicConstraints;
	}

	protected ASN1Encodable toASN1Object() {
		return new org.bouncycastle.asn1.x509.BasicConstraints(ca);
	}
}
