// Stand-in for the IAIK ECC library (not served by any registry): called members only, handing on to the JDK's EC key.
package iaik.security.ecc.ecdsa;

import iaik.security.ecc.interfaces.ECDSAPublicKey;

import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;

/**
 * An ECDSA public key wrapping a JDK EC public key.
 */
public class ECPublicKey implements ECDSAPublicKey {

	private static final long serialVersionUID = 1L;

	private final java.security.interfaces.ECPublicKey key;

	public ECPublicKey(java.security.interfaces.ECPublicKey key) {
		this.key = key;
	}

	public ECPoint getW() {
		return key.getW();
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
