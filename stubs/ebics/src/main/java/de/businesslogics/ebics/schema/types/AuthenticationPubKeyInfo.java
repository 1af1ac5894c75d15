// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.schema.types;

import de.businesslogics.ebics.schema.signature.X509Data;

import java.security.interfaces.RSAPublicKey;

public class AuthenticationPubKeyInfo extends PubKeyInfo {

	public AuthenticationPubKeyInfo(RSAPublicKey publicKey, X509Data x509Data) {
		super(publicKey, x509Data);
	}
}
