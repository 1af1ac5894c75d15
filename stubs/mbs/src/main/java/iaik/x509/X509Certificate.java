// Stand-in for the IAIK X.509 library (not served by any registry): called members only, handing on to BouncyCastle and the JDK.
package iaik.x509;

import iaik.asn1.structures.AlgorithmID;
import iaik.security.ecc.ecdsa.ECPublicKey;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * An X.509 certificate: read from its encoding, or built with the setters and then signed.
 * A read or signed certificate hands all queries on to the JDK's certificate.
 */
public class X509Certificate extends java.security.cert.X509Certificate {

	private static final long serialVersionUID = 1L;

	/**
	 * This stub keeps no certificate until the encoded constructors or sign have run, so every
	 * query below fails on null after the setters alone, unlike IAIK, whose getters return the
	 * values set on a certificate not yet signed.
	 */
	private java.security.cert.X509Certificate cert;

	// the fields of a certificate being built, used by sign
	private BigInteger serialNumber;
	private Principal issuer;
	private Principal subject;
	private Date notBefore;
	private Date notAfter;
	private PublicKey publicKey;
	private final List<V3Extension> extensions = new ArrayList<V3Extension>();

	public X509Certificate() {
	}

	public X509Certificate(byte[] encoded) throws CertificateException {
		this(new ByteArrayInputStream(encoded));
	}

	public X509Certificate(InputStream in) throws CertificateException {
		cert = (java.security.cert.X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
	}

	public void setSerialNumber(BigInteger serialNumber) {
		this.serialNumber = serialNumber;
	}

	public void setIssuerDN(Principal issuer) {
		this.issuer = issuer;
	}

	public void setSubjectDN(Principal subject) {
		this.subject = subject;
	}

	public void setValidNotBefore(Date notBefore) {
		this.notBefore = notBefore;
	}

	public void setValidNotAfter(Date notAfter) {
		this.notAfter = notAfter;
	}

	public void addExtension(V3Extension extension) {
		extensions.add(extension);
	}

	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	/**
	 * Builds the v3 certificate from the fields set before and signs it with the
	 * algorithm of the given provider.
	 */
	public void sign(AlgorithmID algorithm, PrivateKey issuerKey, String provider) throws CertificateException {
		try {
			X509v3CertificateBuilder builder = new X509v3CertificateBuilder(new X500Name(issuer.getName()), serialNumber,
					notBefore, notAfter, new X500Name(subject.getName()), SubjectPublicKeyInfo.getInstance(publicKey.getEncoded()));
			for (V3Extension e : extensions) {
				// This stub adds every extension as non-critical, whatever the extension object
				// holds, unlike IAIK, whose V3Extension carries its own critical flag, which sign
				// writes into the certificate.
				builder.addExtension(e.getObjectID(), false, e.toASN1Object());
			}
			cert = new JcaX509CertificateConverter().getCertificate(builder.build(
					new JcaContentSignerBuilder(algorithm.getImplementationName()).setProvider(provider).build(issuerKey)));
		} catch (OperatorCreationException | IOException e) {
			throw new CertificateException(e);
		}
	}

	/**
	 * The SHA-1 hash of the encoded certificate.
	 */
	public byte[] getFingerprintSHA() {
		try {
			return MessageDigest.getInstance("SHA-1").digest(getEncoded());
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The public key; an EC key is returned as ECDSA public key.
	 */
	public PublicKey getPublicKey() {
		PublicKey key = cert.getPublicKey();
		if (key instanceof java.security.interfaces.ECPublicKey) {
			return new ECPublicKey((java.security.interfaces.ECPublicKey) key);
		}
		return key;
	}

	public byte[] getEncoded() throws java.security.cert.CertificateEncodingException {
		return cert.getEncoded();
	}

	public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
			NoSuchProviderException, SignatureException {
		cert.verify(key);
	}

	public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
			InvalidKeyException, NoSuchProviderException, SignatureException {
		cert.verify(key, sigProvider);
	}

	public String toString() {
		return cert.toString();
	}

	public void checkValidity() throws java.security.cert.CertificateExpiredException,
			java.security.cert.CertificateNotYetValidException {
		cert.checkValidity();
	}

	public void checkValidity(Date date) throws java.security.cert.CertificateExpiredException,
			java.security.cert.CertificateNotYetValidException {
		cert.checkValidity(date);
	}

	public int getVersion() {
		return cert.getVersion();
	}

	public BigInteger getSerialNumber() {
		return cert.getSerialNumber();
	}

	public Principal getIssuerDN() {
		return cert.getIssuerDN();
	}

	public Principal getSubjectDN() {
		return cert.getSubjectDN();
	}

	public Date getNotBefore() {
		return cert.getNotBefore();
	}

	public Date getNotAfter() {
		return cert.getNotAfter();
	}

	public byte[] getTBSCertificate() throws java.security.cert.CertificateEncodingException {
		return cert.getTBSCertificate();
	}

	public byte[] getSignature() {
		return cert.getSignature();
	}

	public String getSigAlgName() {
		return cert.getSigAlgName();
	}

	public String getSigAlgOID() {
		return cert.getSigAlgOID();
	}

	public byte[] getSigAlgParams() {
		return cert.getSigAlgParams();
	}

	public boolean[] getIssuerUniqueID() {
		return cert.getIssuerUniqueID();
	}

	public boolean[] getSubjectUniqueID() {
		return cert.getSubjectUniqueID();
	}

	public boolean[] getKeyUsage() {
		return cert.getKeyUsage();
	}

	public int getBasicConstraints() {
		return cert.getBasicConstraints();
	}

	public boolean hasUnsupportedCriticalExtension() {
		return cert.hasUnsupportedCriticalExtension();
	}

	public Set<String> getCriticalExtensionOIDs() {
		return cert.getCriticalExtensionOIDs();
	}

	public Set<String> getNonCriticalExtensionOIDs() {
		return cert.getNonCriticalExtensionOIDs();
	}

	public byte[] getExtensionValue(String oid) {
		return cert.getExtensionValue(oid);
	}
}
