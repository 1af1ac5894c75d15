// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.client;

import de.businesslogics.ebics.schema.response.InvalidOrderDataFormatException;
import de.businesslogics.ebics.schema.types.AuthenticationPubKeyInfo;
import de.businesslogics.ebics.schema.types.EncryptionPubKeyInfo;
import de.businesslogics.ebics.schema.types.ProtocolVersion;

import java.net.URL;
import java.security.interfaces.RSAPublicKey;

/** A bank: host id, URL and the bank keys once known. */
public class EbicsBankImpl {
	private final String hostId;
	private final URL url;
	private RSAPublicKey authKey;
	private RSAPublicKey encrKey;

	public EbicsBankImpl(String hostId, URL url, ProtocolVersion protocolVersion, byte[] encrDigest, byte[] authDigest) {
		this.hostId = hostId;
		this.url = url;
	}

	/** Called with the keys of an HPB answer. */
	public void setBankKeys(ProtocolVersion protocolVersion, EncryptionPubKeyInfo encKey, byte[] encDigest,
			AuthenticationPubKeyInfo authKey, byte[] authDigest) throws InvalidOrderDataFormatException {
		this.encrKey = encKey.getPublicKey();
		this.authKey = authKey.getPublicKey();
	}

	/** The bank's authentication key (X002), null while unknown. */
	public RSAPublicKey getAuthKey(ProtocolVersion protocolVersion) {
		return authKey;
	}

	/** The bank's encryption key (E002), null while unknown. */
	public RSAPublicKey getEncrKey(ProtocolVersion protocolVersion) {
		return encrKey;
	}

	public String getHostID() {
		return hostId;
	}

	public URL getURL() {
		return url;
	}
}
