/*
 * Supplies an EBICS bank whose public keys come from hex strings that the caller sets. The
 * local_set_* setters store that text in static fields, so every instance shares the same values.
 * getAuthKey and getEncrKey decode the text on each call into a CertificateAsKey, and return null
 * until a non-empty value is set. setBankKeys, given the bank's key information, copies the raw
 * X.509 certificate bytes into the public static byte arrays.
 */
package quariria;

import de.businesslogics.ebics.client.CertificateAsKey;
import de.businesslogics.ebics.client.EbicsBankImpl;
import de.businesslogics.ebics.schema.response.InvalidOrderDataFormatException;
import de.businesslogics.ebics.schema.signature.X509Data;
import de.businesslogics.ebics.schema.types.AuthenticationPubKeyInfo;
import de.businesslogics.ebics.schema.types.EncryptionPubKeyInfo;
import de.businesslogics.ebics.schema.types.ProtocolVersion;
import de.businesslogics.ebics.schema.types.PubKeyInfo;
import de.businesslogics.util.HexTool;

import java.net.URL;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;


class EbicsBankWithKeys extends EbicsBankImpl {
	
	/**
	 * Hex text of a local key; being static, a later setter call on any instance replaces it for
	 * all instances.
	 */
	private static String LocalAutKey; //as hex string
	private static String LocalEncKey; //as hex string
	/**
	 * Hex text of the bank certificate that getEncrKey decodes; null or empty means no key is
	 * available.
	 */
	private static String BankEncCert;
	private static String BankAutCert;
	
	/**
	 * Raw certificate bytes written by setBankKeys; public and static, so any code can read them,
	 * and they stay null until setBankKeys finds a certificate.
	 */
	public static  byte[] BankEncCertBytes;
	public static  byte[] BankAutCertBytes;
	
	
	/**
	 * Static fields are not part of Java's serialized form, so keys set through the setters do not
	 * travel with a serialized instance.
	 */
	private static final long serialVersionUID = 290519673242341L;
	
	
	
	public void local_set_aut(String key ) {
		LocalAutKey=key;
		
	}
	
	public void local_set_enc(String key) {
		LocalEncKey=key;
	}
	
	/**
	 * Takes effect on the next getter call, because the getters decode the stored string each time
	 * instead of caching a key.
	 */
	public void local_set_aut_cert(String sCert) {
		BankAutCert=sCert;
	}
	
	public void local_set_enc_cert(String sCert) {
		BankEncCert=sCert;
	}

	/**
	 * Passes both digests straight to EbicsBankImpl; the keys used by the getters come only from
	 * the static fields.
	 */
	public EbicsBankWithKeys(
			String hostId,
			URL url,
			ProtocolVersion pVersion,
			byte[] encrDigest,
			byte[] authDigest) {
			
		super(hostId, url, pVersion, encrDigest, authDigest);
		
	}
	
	
	
	/**
	 * Retrieve certificates from bank's key information element
	 * @param enckeyInfo BankEncryptionKey
	 * @param autkeyInfo BankAuthenticationKey
	 */
	private static void getBankCertificates(PubKeyInfo enckeyInfo, PubKeyInfo autkeyInfo){
		
		// For each key, every choice that carries a certificate overwrites the stored bytes, so
		// with several certificates the last one wins; a missing X509Data or choice list leaves
		// the earlier bytes unchanged.
		PubKeyInfo bankEncryptionKey=enckeyInfo;
		
		// Retrieve certificates
		if (bankEncryptionKey.getX509Data() != null
				&& bankEncryptionKey.getX509Data().getChoices() != null) {

			for (X509Data.Choice x509Data : bankEncryptionKey.getX509Data()
					.getChoices()) {
				if (x509Data.getX509Certificate() != null) {					
					 BankEncCertBytes  =  x509Data.getX509Certificate().getValue();
				}
				
			}
		}
		
		
		
		PubKeyInfo bankAuthenticationKey=autkeyInfo;
		
		// Retrieve certificates
		if (bankAuthenticationKey.getX509Data() != null
				&& bankAuthenticationKey.getX509Data().getChoices() != null) {

			for (X509Data.Choice x509Data : bankAuthenticationKey.getX509Data()
					.getChoices()) {
				if (x509Data.getX509Certificate() != null) {
					
					 BankAutCertBytes =  x509Data.getX509Certificate().getValue();
				}
			}
		}
		
	}
	
	/**
	 * Only the certificate bytes are kept here, while the getters below read the hex strings given
	 * to the setters.
	 */
	@Override
	public void setBankKeys(
			ProtocolVersion protocolVersion,
			EncryptionPubKeyInfo encKey,
			byte[] encDigest,
			AuthenticationPubKeyInfo authKey,
			byte[] authDigest) throws InvalidOrderDataFormatException {
		
		encKey.getPublicKey();
		authKey.getPublicKey();
		getBankCertificates(encKey, authKey);
		
		}
	
	
	@Override
	public RSAPublicKey getAuthKey(ProtocolVersion protocolVersion) {
		// Returns null both when the setter was never called and when it stored an empty string.
		if (BankAutCert==null) {return null;}
		if (BankAutCert.isEmpty()) {return null;}
		// Each call decodes the hex anew and wraps the bytes, so two calls give two distinct key
		// objects over the same certificate.
		return new CertificateAsKey(HexTool.fromHex(BankAutCert));
	}


	@Override
	public RSAPublicKey getEncrKey(ProtocolVersion protocolVersion) {
		if (BankEncCert==null) {return null;}
		if (BankEncCert.isEmpty()) {return null;}
		return new CertificateAsKey(HexTool.fromHex(BankEncCert));
	};
	
	
	
	/**
	 * Reads LocalEncKey as hex of an X.509-encoded public key and builds the key through an RSA
	 * KeyFactory.
	 */
	private RSAPublicKey oldGetEncrKey(ProtocolVersion protocolVersion) {
		if (this.LocalEncKey==null) {return null;}
		if (this.LocalEncKey.isEmpty()) {return null;}
		
		byte[] local_key = HexTool.fromHex(this.LocalEncKey);
		
		
		KeyFactory keyFactory = null;
		 try {
			keyFactory = KeyFactory.getInstance("RSA");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}

		PublicKey publicKey =null;
		X509EncodedKeySpec publicKeySpec = new  X509EncodedKeySpec(local_key);
		try {
			publicKey = keyFactory.generatePublic(publicKeySpec);
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
		}

		// The instanceof test also yields null when publicKey is still null, instead of a cast
		// error.
		if (publicKey instanceof RSAPublicKey) {
			return (RSAPublicKey) publicKey;
		} else {
			return null;
		}
		
		
	}
	
	
	
}
