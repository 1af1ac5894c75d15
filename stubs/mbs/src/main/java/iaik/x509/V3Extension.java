// Stand-in for the IAIK X.509 library (not served by any registry): called members only, handing on to BouncyCastle.
package iaik.x509;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * A (non-critical) X.509 v3 certificate extension.
 */
public abstract class V3Extension {

	protected abstract ASN1ObjectIdentifier getObjectID();

	protected abstract ASN1Encodable toASN1Object();
}
