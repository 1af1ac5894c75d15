// Stand-in for the IAIK PKCS#7 library (not served by any registry): called members only, handing on to BouncyCastle.
package iaik.pkcs.pkcs7;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * PKCS#7 SignedData, with the signed content inside or given separately (detached).
 */
public class SignedData {

	private byte[] content;
	private AlgorithmID[] digestAlgorithms;
	private org.bouncycastle.asn1.cms.SignedData signedData;

	SignedData() {
	}

	/**
	 * SignedData for detached content; the signature itself is read by {@link #decode(InputStream)}.
	 */
	public SignedData(byte[] content, AlgorithmID[] digestAlgorithms) throws NoSuchAlgorithmException {
		this.content = content;
		this.digestAlgorithms = digestAlgorithms;
	}

	public void decode(InputStream in) throws IOException {
		signedData = org.bouncycastle.asn1.cms.SignedData.getInstance(new ASN1InputStream(in).readObject());
		ASN1OctetString encapsulated = (ASN1OctetString) signedData.getEncapContentInfo().getContent();
		if (encapsulated != null) {
			content = encapsulated.getOctets();
		}
		ASN1Set algorithms = signedData.getDigestAlgorithms();
		digestAlgorithms = new AlgorithmID[algorithms.size()];
		for (int i = 0; i < digestAlgorithms.length; i++) {
			digestAlgorithms[i] = new AlgorithmID(new ObjectID(
					AlgorithmIdentifier.getInstance(algorithms.getObjectAt(i)).getAlgorithm().getId()));
		}
	}

	/**
	 * The signed content, null if it is detached and not given.
	 */
	public byte[] getContent() {
		return content;
	}

	public AlgorithmID[] getDigestAlgorithms() {
		return digestAlgorithms;
	}

	/**
	 * Verifies the signature of the signer with the given index over the content.
	 *
	 * @return the signer's certificate
	 * @throws SignatureException if the signature is not valid or cannot be checked
	 */
	public X509Certificate verify(int signerIndex) throws SignatureException {
		try {
			CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(content),
					new org.bouncycastle.asn1.cms.ContentInfo(CMSObjectIdentifiers.signedData, signedData));
			SignerInformation signer = cms.getSignerInfos().getSigners().toArray(new SignerInformation[0])[signerIndex];
			X509CertificateHolder holder = (X509CertificateHolder) cms.getCertificates().getMatches(signer.getSID()).iterator().next();
			if (!signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(holder))) {
				throw new SignatureException("Signature verification failed");
			}
			return new X509Certificate(holder.getEncoded());
		} catch (SignatureException e) {
			throw e;
		} catch (Exception e) {
			throw new SignatureException(e.getMessage(), e);
		}
	}
}
