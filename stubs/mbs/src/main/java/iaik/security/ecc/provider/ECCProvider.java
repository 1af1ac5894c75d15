// Stand-in for the IAIK ECC provider (not served by any registry): called members only, handing on to BouncyCastle.
package iaik.security.ecc.provider;

import java.security.Provider;

/**
 * The provider "IAIK_ECC": ECDSA key generation (e.g. 521 bits: curve P-521) and signatures.
 */
public class ECCProvider extends Provider {

	private static final long serialVersionUID = 1L;

	public ECCProvider() {
		super("IAIK_ECC", "1.0", "Stand-in for IAIK ECC, backed by BouncyCastle");
		put("KeyPairGenerator.ECDSA", "org.bouncycastle.jcajce.provider.asymmetric.ec.KeyPairGeneratorSpi$ECDSA");
		put("Signature.SHA512withECDSA", "org.bouncycastle.jcajce.provider.asymmetric.ec.SignatureSpi$ecDSA512");
	}
}
