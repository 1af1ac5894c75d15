package at.bdc.mbsV6.commands;

import at.bdc.mbsV6.exceptions.ErrorCodes;
import at.bdc.mbsV6.exceptions.MBSException;
import at.bdc.mbsV6.helper.Base64Codec;
import at.bdc.mbsV6.helper.Logger;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Creates a signature without a chip card: ECDSA with SHA-512 over the data
 * followed by the nonce, with the private key from
 * {@link at.bdc.mbsV6.MBSEngine#generateECKeyPair()} given as Base-64 text.
 * It verifies with the public key of the certificate that
 * {@link at.bdc.mbsV6.MBSEngine#generateECx509Certificate(CharSequence, byte[])}
 * makes for the same key.
 */
public class MacSignatureGenerator {

	private String dataToSign;
	private String nonce;
	private String ecPrivateKey;

	private Logger logger = Logger.getInstance();

	/**
	 * @param dataToSign   The data to be signed
	 * @param nonce        The nonce appended to the data
	 * @param ecPrivateKey The encoded private key as Base-64 text
	 * @throws MBSException If a parameter is missing or empty.
	 */
	public MacSignatureGenerator(CharSequence dataToSign, CharSequence nonce, CharSequence ecPrivateKey) throws MBSException {
		if (dataToSign == null || dataToSign.length() == 0)
			throw new MBSException("Parameter dataToSign not set", ErrorCodes.MBS_REQUEST_PARAMETER_INVALID);
		if (nonce == null || nonce.length() == 0)
			throw new MBSException("Parameter nonce not set", ErrorCodes.MBS_REQUEST_PARAMETER_INVALID);
		if (ecPrivateKey == null || ecPrivateKey.length() == 0)
			throw new MBSException("Parameter ecPrivateKey not set", ErrorCodes.MBS_REQUEST_PARAMETER_INVALID);

		this.dataToSign = dataToSign.toString();
		this.nonce = nonce.toString();
		this.ecPrivateKey = ecPrivateKey.toString();
	}

	/**
	 * @return The DER encoded ECDSA signature as Base-64 text.
	 * @throws MBSException If the key cannot be read or signing fails.
	 */
	public CharSequence generate() throws MBSException {
		PrivateKey key = null;
		try {
			key = KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(Base64Codec.decode(ecPrivateKey)));
		} catch (Exception e) {
			throw new MBSException("Parameter ecPrivateKey not set or not correct:" + e.getMessage(), ErrorCodes.MBS_REQUEST_PARAMETER_INVALID);
		}
		logger.log("class MacSignatureGenerator: generate: after private key", 2);

		try {
			Signature sig = Signature.getInstance("SHA512withECDSA");
			sig.initSign(key);
			sig.update((dataToSign + nonce).getBytes("UTF-8"));
			return new String(Base64Codec.encode(sig.sign()), "ASCII");
		} catch (Exception e) {
			throw new MBSException("Signature failed:" + e.getMessage(), ErrorCodes.MBS_CRYPTO_OPERATION_FAILED);
		}
	}
}
