// Stand-in for the IAIK ASN.1 library (not served by any registry): called members only, handing on to BouncyCastle.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import java.security.Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500NameBuilder;

/**
 * An X.500 distinguished name, built RDN by RDN in the order added.
 */
public class Name implements Principal {

	private final X500NameBuilder builder = new X500NameBuilder();

	public void addRDN(ObjectID type, String value) {
		builder.addRDN(new ASN1ObjectIdentifier(type.getID()), value);
	}

	/**
	 * The name as string (e.g. "C=AT,CN=..."), in the order the RDNs were added.
	 */
	public String getName() {
		return builder.build().toString();
	}
}
