// Stand-in for the IAIK-JCE provider (not served by any registry): called members only, handing on to BouncyCastle.
package iaik.security.provider;

import java.security.Provider;

/**
 * The provider "IAIK" with the algorithms the module asks of it.
 */
public class IAIK extends Provider {

	private static final long serialVersionUID = 1L;

	private static IAIK instance;

	public IAIK() {
		super("IAIK", "1.0", "Stand-in for IAIK-JCE, backed by BouncyCastle");
		// BouncyCastle's default generator is a SHA-512 hash DRBG
		put("SecureRandom.SHA512PRNG-FIPS186", "org.bouncycastle.jcajce.provider.drbg.DRBG$Default");
		// ECDSA over a precomputed digest, DER encoded signature
		put("Signature.RawECDSA", "org.bouncycastle.jcajce.provider.asymmetric.ec.SignatureSpi$ecDSAnone");
		put("Signature.RIPEMD-160/RSA", "org.bouncycastle.jcajce.provider.asymmetric.rsa.DigestSignatureSpi$RIPEMD160");
		put("MessageDigest.RIPEMD-160", "org.bouncycastle.jcajce.provider.digest.RIPEMD160$Digest");
	}

	public static synchronized IAIK getInstance() {
		if (instance == null) {
			instance = new IAIK();
		}
		return instance;
	}
}
