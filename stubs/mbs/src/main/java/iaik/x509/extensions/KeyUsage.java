// Stand-in for the IAIK X.509 library (not served by any registry): called members only, handing on to BouncyCastle.
package iaik.x509.extensions;

import iaik.x509.V3Extension;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.Extension;

public class KeyUsage extends V3Extension {

	private final int usage;

	/**
	 * @param usage bit i set for the usage numbered i in RFC 5280 (1: digitalSignature,
	 *              2: nonRepudiation, 4: keyEncipherment, ... 0x100: decipherOnly)
	 */
	public KeyUsage(int usage) {
		this.usage = usage;
	}

	protected ASN1ObjectIdentifier getObjectID() {
		return Extension.keyUsage;
	}

	protected ASN1Encodable toASN1Object() {
		// BouncyCastle numbers the bits as they stand in the BIT STRING: bit 0 is 0x80
		int bits = 0;
		for (int i = 0; i < 9; i++) {
			if ((usage & (1 << i)) != 0) {
				bits |= i < 8 ? 0x80 >> i : 0x8000;
			}
		}
		return new org.bouncycastle.asn1.x509.KeyUsage(bits);
	}
}
