package at.bdc.mbsV6.pki.cardjava;

import at.bdc.mbsV6.exceptions.SignatureCardException;
import at.bdc.mbsV6.pki.card.CardKeyInfo;
import at.bdc.mbsV6.pki.card.PinInputListener;

import java.io.InputStream;

/**
 * A card holding a signature key and its certificate.
 */
public interface SignatureCard {
	/**
	 * @param keyInfo  the PIN guarding the certificate, null for a freely readable one
	 * @param listener asked for that PIN
	 * @return the DER encoded signature certificate
	 */
	byte[] getCertificate(CardKeyInfo keyInfo, PinInputListener listener) throws SignatureCardException, InterruptedException;

	/**
	 * Signs the hash of input after the PIN has been verified.
	 *
	 * @param keyInfo  the PIN to verify, null for the signature PIN
	 * @param hashName the digest, empty for the card's own hash algorithm
	 */
	byte[] createSignature(InputStream input, CardKeyInfo keyInfo, PinInputListener listener, String hashName) throws SignatureCardException, InterruptedException;
}
