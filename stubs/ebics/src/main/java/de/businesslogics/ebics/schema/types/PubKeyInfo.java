// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.schema.types;

import de.businesslogics.ebics.schema.signature.X509Data;

import java.security.interfaces.RSAPublicKey;

/** A public key of the bank with the X.509 data that came with it. */
public class PubKeyInfo {
	private final RSAPublicKey publicKey;
	private final X509Data x509Data;

	public PubKeyInfo(RSAPublicKey publicKey, X509Data x509Data) {
		this.publicKey = publicKey;
		this.x509Data = x509Data;
	}

	public RSAPublicKey getPublicKey() {
		return publicKey;
	}

	public X509Data getX509Data() {
		return x509Data;
	}
}
