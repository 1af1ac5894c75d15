// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.client;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;

/** The RSA public key of an encoded X.509 certificate, keeping the certificate. */
public class CertificateAsKey implements RSAPublicKey {
	private static final long serialVersionUID = 1L;
	private final byte[] certificate;
	private final RSAPublicKey key;

	public CertificateAsKey(byte[] certificate) {
		this.certificate = certificate.clone();
		try {
			key = (RSAPublicKey) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey();
		} catch (CertificateException e) {
			throw new IllegalArgumentException("not an X.509 certificate", e);
		}
	}

	public byte[] getCertificate() {
		return certificate.clone();
	}

	@Override
	public BigInteger getModulus() {
		return key.getModulus();
	}

	@Override
	public BigInteger getPublicExponent() {
		return key.getPublicExponent();
	}

	@Override
	public String getAlgorithm() {
		return key.getAlgorithm();
	}

	@Override
	public String getFormat() {
		return key.getFormat();
	}

	@Override
	public byte[] getEncoded() {
		return key.getEncoded();
	}
}
