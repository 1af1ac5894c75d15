// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.client;

import java.security.interfaces.RSAPublicKey;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

/** The subscriber of a session: authenticates requests and opens downloads (the project implements it). */
public interface EbicsUser extends EbicsBusinessUser {

	EbicsPartner getPartner();

	/** Signs the digest of a request with the authentication key (X002). */
	byte[] authenticate(byte[] digest);

	/** Opens a transaction key encrypted to the user's encryption key (E002). */
	byte[] decrypt(byte[] encryptedKey) throws IllegalBlockSizeException, BadPaddingException;

	RSAPublicKey getEncrPubKey();
}
