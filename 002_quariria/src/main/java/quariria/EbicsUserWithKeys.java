/*
 * Acts as the EBICS user, with its three private keys held as hex-encoded PKCS12 keystores and
 * passwords set through the local_set_* methods. authenticate, decrypt and sign each reopen the
 * matching keystore through get_KeyPair on every call and wrap the pair in the library's X002,
 * E002 or A006 key class, so no key object is cached. The user id must be set before authenticate
 * and decrypt, which pass getUserID to their wrappers, and the partner before getPartnerID.
 */
package quariria;

import de.businesslogics.ebics.client.CertificateAsKey;
import de.businesslogics.ebics.client.EbicsPartner;
import de.businesslogics.ebics.client.EbicsPartnerImpl;
import de.businesslogics.ebics.client.EbicsUser;
import de.businesslogics.ebics.schema.types.SignatureVersion;
import de.businesslogics.util.HexTool;
import de.businesslogics.zkasecurity.A006PrivateKey;
import de.businesslogics.zkasecurity.E002PrivateKey;
import de.businesslogics.zkasecurity.X002PrivateKey;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Date;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

class EbicsUserWithKeys implements EbicsUser {
	private String LocalUserId;
	private EbicsPartnerImpl LocalPartner;
	private String LocalAutKey;
	private String LocalDecKey;
	private String LocalSignKey;
	private String LocalCertificate;
	private String LocalPwSign;
	private String LocalPwEnc;
	private String LocalPwAut;

	/**
	 * Fixed at A006, so the branch in sign is always taken and getSignatureVersion always reports
	 * A006.
	 */
	private final SignatureVersion SIGNATURE_VERSION = SignatureVersion.A006;
	
	public void local_set_aut(String key, String pword) {
		LocalPwAut=pword;
		LocalAutKey=key;
	}
	
	/**
	 * The certificate given here, as hex, is what getEncrPubKey returns in preference to the
	 * keystore's public key.
	 */
	public void local_set_dec(String key,String cert , String pword) {
		LocalPwEnc=pword;
		LocalDecKey=key;
		LocalCertificate=cert;
	}
	
	public void local_set_sign(String key,String pword) {
		LocalPwSign=pword;
		LocalSignKey=key;
	}
	
	public void local_set_userid( String u ) {
		LocalUserId=u;
	}
	
	public void local_set_partner( EbicsPartnerImpl p ) {
		LocalPartner=p;		
	}
	
	// Loads the key pair from a hex-encoded PKCS12 keystore
	public KeyPair get_KeyPair(String KeyHexString, String password) {
		
		// The keystore and its entry share one password, and both key and certificate must sit
		// under the alias "blebics_privatekey"; a missing alias leads to a failure that is
		// rethrown as RuntimeException.
		KeyStore local_ks;
		try {
			byte[] local_pkcs12 = HexTool.fromHex(KeyHexString);
			local_ks = KeyStore.getInstance("PKCS12");
		
		local_ks.load(new ByteArrayInputStream (local_pkcs12), password.toCharArray());

		PrivateKey local_key = (PrivateKey)local_ks.getKey("blebics_privatekey", password.toCharArray());
		X509Certificate local_x509 = (X509Certificate)local_ks.getCertificate("blebics_privatekey");

		// The public half comes from the stored certificate, not from the private key.
		return new KeyPair(local_x509.getPublicKey(), local_key);

	} catch (Exception e) {
			// Loading, password and alias failures all surface unchecked, so callers see no
			// declared exceptions.
			throw new RuntimeException(e);
		}
		
		
	}
	
	

	@ Override
	 public byte[] authenticate(byte[] digest) {
		// Teilnehmersignatur erstellen
		KeyPair kp = null;
		X002PrivateKey x002;
		try {
			// A null LocalPwAut or LocalAutKey fails inside get_KeyPair and arrives here already
			// wrapped as RuntimeException.
			kp = get_KeyPair(LocalAutKey, LocalPwAut);
			x002 = new X002PrivateKey(this.getUserID(), kp);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return  x002.authenticate(digest);
		
	 }
	
	
	@Override
	public byte[] decrypt(byte[] encryptedKey) throws IllegalBlockSizeException,
				BadPaddingException {
		KeyPair kp = null;
		E002PrivateKey e002;
		try {
			// Uses the same keystore and password as the fallback in getEncrPubKey, so the public
			// key reported and the private key used here come from one store.
			kp = get_KeyPair(LocalDecKey, LocalPwEnc);
			e002 = new E002PrivateKey(this.getUserID(), kp);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		// Called outside the try, so the declared padding and block-size exceptions propagate
		// unwrapped.
		return  e002.decrypt(encryptedKey);
		
	}


	@Override
	public RSAPublicKey getEncrPubKey() {
		
		// With a certificate set through local_set_dec the keystore is never opened; with null it
		// falls back to loading LocalDecKey.
		final String certificate = this.LocalCertificate;
		if (certificate != null) {
			return new CertificateAsKey(HexTool.fromHex(certificate));
		}
		
		
		KeyPair kp = null;
		E002PrivateKey e002;
		try {
			kp = get_KeyPair(LocalDecKey, LocalPwEnc);
			e002 = new E002PrivateKey(this.getUserID(), kp);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return e002.getPublicKey();

	}

	@Override
	public EbicsPartner getPartner() {
		return this.LocalPartner;
	}

	@Override
	public String getPartnerID() {
		return this.LocalPartner.getPartnerID();
		
	}

	@Override
	public String getSecurityMedium() {
		// Fixed value reported to the library for every request.
		return "0000";
	}

	@Override
	public SignatureVersion getSignatureVersion() {
		return  this.SIGNATURE_VERSION;
	}

	@Override
	public String getUserID() {
		return LocalUserId;

	}

	@Override
	 public byte[] sign(byte[] digest, String filename, Date fileDate,
	 String orderType) {
		
		// no use of filename, filedate or ordertype, only digest is required for signing
		 if (SignatureVersion.A006.equals(SIGNATURE_VERSION)) {
			 KeyPair kp = null;
			 A006PrivateKey a006;
				try {
					// Only the signing keystore and its password are used, independent of the
					// authentication and encryption keys.
					kp = get_KeyPair(LocalSignKey, LocalPwSign);
					a006 = new A006PrivateKey(kp);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			 return  a006.sign(digest, null);
		 }
		 
		     return null;
		
	 }
	

}
