// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.zkasecurity;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;

/** Signature key of version A006: RSASSA-PSS with SHA-256 over the digest of the order data. */
public class A006PrivateKey {
	private final KeyPair keyPair;

	public A006PrivateKey(KeyPair keyPair) {
		this.keyPair = keyPair;
	}

	public byte[] sign(byte[] digest, SecureRandom random) {
		try {
			Signature s = Signature.getInstance("RSASSA-PSS");
			s.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
			if (random == null) {
				s.initSign(keyPair.getPrivate());
			} else {
				s.initSign(keyPair.getPrivate(), random);
			}
			s.update(digest);
			return s.sign();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
