// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.zkasecurity;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Signature;
import java.util.HexFormat;

/** Authentication key of version X002: RSA PKCS#1 v1.5 signature with SHA-256 over a given digest. */
public class X002PrivateKey {
	/** DER prefix of a SHA-256 DigestInfo. */
	private static final byte[] SHA256_INFO = HexFormat.of().parseHex("3031300d060960864801650304020105000420");

	private final String userId;
	private final KeyPair keyPair;

	public X002PrivateKey(String userId, KeyPair keyPair) {
		this.userId = userId;
		this.keyPair = keyPair;
	}

	/** Gives the same signature as SHA256withRSA over the data the digest was made of. */
	public byte[] authenticate(byte[] digest) {
		try {
			ByteArrayOutputStream info = new ByteArrayOutputStream();
			info.write(SHA256_INFO);
			info.write(digest);
			Signature s = Signature.getInstance("NONEwithRSA");
			s.initSign(keyPair.getPrivate());
			s.update(info.toByteArray());
			return s.sign();
		} catch (GeneralSecurityException | java.io.IOException e) {
			throw new IllegalStateException("X002 authentication of user " + userId + " failed", e);
		}
	}
}
