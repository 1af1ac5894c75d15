// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.zkasecurity;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/** Encryption key of version E002: the AES transaction key travels RSA PKCS#1 v1.5 encrypted. */
public class E002PrivateKey {
	private final String userId;
	private final KeyPair keyPair;

	public E002PrivateKey(String userId, KeyPair keyPair) {
		this.userId = userId;
		this.keyPair = keyPair;
	}

	/** Opens an encrypted transaction key. */
	public byte[] decrypt(byte[] encryptedKey) throws IllegalBlockSizeException, BadPaddingException {
		Cipher c;
		try {
			c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			c.init(Cipher.DECRYPT_MODE, keyPair.getPrivate());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("E002 key of user " + userId + " unusable", e);
		}
		return c.doFinal(encryptedKey);
	}

	public RSAPublicKey getPublicKey() {
		return (RSAPublicKey) keyPair.getPublic();
	}
}
