package at.bdc.mbsV6.pki;

import iaik.ixsil.algorithms.DigestAlgorithm;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.util.URI;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The SHA-256 digest method of the signature's references.
 */
public class DigestAlgorithmImplSHA256 extends DigestAlgorithm {

	/**
	 * The SHA-256 digest URI as specified by XML Encryption.
	 */
	protected final static String SHA256_URI = "http://www.w3.org/2001/04/xmlenc#sha256";

	public DigestAlgorithmImplSHA256() {
		try {
			this.setURI(new URI(DigestAlgorithmImplSHA256.SHA256_URI));
		} catch (URIException e) {
			throw new IXSILRuntimeException("IXSILRuntime.01", e);
		}
	}

	public byte[] digest(byte[] data) throws AlgorithmException {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (NoSuchAlgorithmException e) {
			throw new AlgorithmException("Algorithm.19", e);
		}
	}
}
