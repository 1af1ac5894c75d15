// Stand-in for the IAIK ECC library (not served by any registry): called members only, handing on to the JDK and BouncyCastle.
package iaik.security.ecc.ecdsa;

import iaik.security.ecc.interfaces.ECDSAPrivateKey;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;

/**
 * An ECDSA private key read from its PKCS#8 encoding.
 */
public class ECPrivateKey implements ECDSAPrivateKey {

	private static final long serialVersionUID = 1L;

	private final java.security.interfaces.ECPrivateKey key;

	public ECPrivateKey(byte[] encoded) throws GeneralSecurityException {
		key = (java.security.interfaces.ECPrivateKey) KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(encoded));
	}

	/**
	 * Computes the public key: the base point multiplied by the private scalar.
	 */
	public ECPublicKey getPublicKey() throws GeneralSecurityException {
		ECParameterSpec params = key.getParams();
		org.bouncycastle.math.ec.ECPoint q = EC5Util.convertSpec(params).getG().multiply(key.getS()).normalize();
		return new ECPublicKey((java.security.interfaces.ECPublicKey) KeyFactory.getInstance("EC")
				.generatePublic(new ECPublicKeySpec(EC5Util.convertPoint(q), params)));
	}

	public BigInteger getS() {
		return key.getS();
	}

	public ECParameterSpec getParams() {
		return key.getParams();
	}

	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	public String getFormat() {
		return key.getFormat();
	}

	public byte[] getEncoded() {
		return key.getEncoded();
	}
}
