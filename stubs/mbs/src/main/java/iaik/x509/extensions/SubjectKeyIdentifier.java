// Stand-in for the IAIK X.509 library (not served by any registry): called members only, handing on to BouncyCastle.
package iaik.x509.extensions;

import iaik.x509.V3Extension;

import java.security.PublicKey;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.bc.BcX509ExtensionUtils;

public class SubjectKeyIdentifier extends V3Extension {

	private final byte[] keyIdentifier;

	/**
	 * The key identifier is the SHA-1 hash of the public key bits (RFC 5280, 4.2.1.2).
	 */
	public SubjectKeyIdentifier(PublicKey publicKey) {
		keyIdentifier = new BcX509ExtensionUtils().createSubjectKeyIdentifier(
				SubjectPublicKeyInfo.getInstance(publicKey.getEncoded())).getKeyIdentifier();
	}

	public byte[] get() {
		return keyIdentifier;
	}

	protected ASN1ObjectIdentifier getObjectID() {
		return Extension.subjectKeyIdentifier;
	}

	protected ASN1Encodable toASN1Object() {
		return new org.bouncycastle.asn1.x509.SubjectKeyIdentifier(keyIdentifier);
	}
}
