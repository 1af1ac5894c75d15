// Stand-in for the IAIK ASN.1 library (not served by any registry): called members only, handing on to BouncyCastle.
package iaik.asn1.structures;

import iaik.asn1.ObjectID;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

/**
 * An algorithm identifier.
 */
public class AlgorithmID {

	public static final AlgorithmID ecdsa_With_SHA512 = new AlgorithmID(new ObjectID("1.2.840.10045.4.3.4"));

	private final ObjectID algorithm;

	public AlgorithmID(ObjectID algorithm) {
		this.algorithm = algorithm;
	}

	public ObjectID getAlgorithm() {
		return algorithm;
	}

	/**
	 * The JCA name of the algorithm (e.g. "SHA512WITHECDSA").
	 */
	public String getImplementationName() {
		return new DefaultAlgorithmNameFinder().getAlgorithmName(new ASN1ObjectIdentifier(algorithm.getID()));
	}
}
