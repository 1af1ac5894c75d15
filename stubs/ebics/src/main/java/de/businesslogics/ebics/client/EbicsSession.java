// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.client;

import de.businesslogics.ebics.schema.h000.EbicsHEVResponse;
import de.businesslogics.ebics.schema.response.EbicsException;
import de.businesslogics.ebics.schema.response.InvalidOrderDataFormatException;
import de.businesslogics.ebics.schema.signature.X509Data;
import de.businesslogics.ebics.schema.types.AuthenticationPubKeyInfo;
import de.businesslogics.ebics.schema.types.EncryptionPubKeyInfo;
import de.businesslogics.ebics.schema.types.ProtocolVersion;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * One subscriber talking to one bank. The stand-in's wire format (not the EBICS XML schema): every
 * order is one POST of NAME=value lines (binary values in Base-64), ending with AUTH, the X002
 * signature over the lines before it; the bank answers the same way with RETURNCODE, REPORTTEXT,
 * its fields and its own AUTH line. Order data goes as TRANSKEY (the AES-128 key, RSA encrypted to
 * the receiver) and ORDERDATA (AES/CBC, zero IV).
 */
public class EbicsSession {
	private final EbicsUser user;
	private final EbicsHttpEngineImpl engine;
	private ProtocolVersion protocolVersion = ProtocolVersion.H005;
	private File log;

	public EbicsSession(EbicsUser user, EbicsHttpEngineImpl engine) {
		this.user = user;
		this.engine = engine;
	}

	public void setProtocolVersion(ProtocolVersion protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	/** Every exchange of the session is written to the file; without append it starts empty. */
	public void setLog(File log, boolean append) {
		this.log = log;
		if (!append) {
			log.delete();
		}
	}

	public static EbicsHEVResponse getEbicsVersions(URL url, String hostId, EbicsHttpEngineImpl engine) throws IOException, EbicsException {
		Map<String, String> answer = exchange(engine, url, "ORDERTYPE=HEV\nHOSTID=" + hostId + "\n", null, null);
		return new EbicsHEVResponse(answer.get("VERSIONS").split(" "));
	}

	public static EbicsHEVResponse getEbicsVersions(EbicsBankImpl bank, EbicsHttpEngineImpl engine) throws IOException, EbicsException {
		return getEbicsVersions(bank.getURL(), bank.getHostID(), engine);
	}

	/** The bank's authentication key; fetched by HPB when the bank object knows none. */
	public RSAPublicKey getBankAuthKey() throws IOException, EbicsException {
		RSAPublicKey key = bank().getAuthKey(protocolVersion);
		return key != null ? key : fetchBankKeys()[0];
	}

	/** The bank's encryption key; fetched by HPB when the bank object knows none. */
	public RSAPublicKey getBankEncrKey() throws IOException, EbicsException {
		RSAPublicKey key = bank().getEncrKey(protocolVersion);
		return key != null ? key : fetchBankKeys()[1];
	}

	EbicsUser getUser() {
		return user;
	}

	/** HPB: hands the bank's key infos to the bank object and returns {authentication, encryption} key. */
	private RSAPublicKey[] fetchBankKeys() throws IOException, EbicsException {
		Map<String, String> data = parse(new String(download("HPB", new LinkedHashMap<>()), StandardCharsets.UTF_8));
		AuthenticationPubKeyInfo auth = new AuthenticationPubKeyInfo(publicKey(data.get("AUTHKEY")), x509Data(data.get("AUTHCERT")));
		EncryptionPubKeyInfo encr = new EncryptionPubKeyInfo(publicKey(data.get("ENCRKEY")), x509Data(data.get("ENCRCERT")));
		bank().setBankKeys(protocolVersion, encr, sha256(encr.getPublicKey().getEncoded()), auth, sha256(auth.getPublicKey().getEncoded()));
		return new RSAPublicKey[] {auth.getPublicKey(), encr.getPublicKey()};
	}

	/** A download order: the decrypted order data, or null when the bank has none (090005). */
	byte[] download(String orderType, Map<String, String> fields) throws IOException, EbicsException {
		Map<String, String> answer;
		try {
			answer = send(orderType, fields, true);
		} catch (EbicsException e) {
			if ("090005".equals(e.getReturnCode())) {
				return null;
			}
			throw e;
		}
		try {
			byte[] key = user.decrypt(base64(answer.get("TRANSKEY")));
			return aes(Cipher.DECRYPT_MODE, key, base64(answer.get("ORDERDATA")));
		} catch (GeneralSecurityException e) {
			throw new IOException("order data of " + orderType + " cannot be decrypted", e);
		}
	}

	/** Puts the order data, encrypted to the bank's encryption key, into the fields of an upload. */
	void encrypt(byte[] data, Map<String, String> fields) throws IOException, EbicsException {
		RSAPublicKey bankKey = getBankEncrKey();
		try {
			byte[] key = new byte[16];
			new SecureRandom().nextBytes(key);
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, bankKey);
			fields.put("TRANSKEY", base64(rsa.doFinal(key)));
			fields.put("ORDERDATA", base64(aes(Cipher.ENCRYPT_MODE, key, data)));
		} catch (GeneralSecurityException e) {
			throw new IOException("order data cannot be encrypted", e);
		}
	}

	/** One order: the request with the subscriber's ids, authenticated when asked; the bank's fields come back. */
	Map<String, String> send(String orderType, Map<String, String> fields, boolean authenticate) throws IOException, EbicsException {
		EbicsBankImpl bank = bank();
		Map<String, String> request = new LinkedHashMap<>();
		request.put("ORDERTYPE", orderType);
		request.put("HOSTID", bank.getHostID());
		request.put("PARTNERID", user.getPartnerID());
		request.put("USERID", user.getUserID());
		request.put("PROTOCOL", protocolVersion.toString());
		request.putAll(fields);
		StringBuilder text = new StringBuilder();
		request.forEach((k, v) -> text.append(k).append('=').append(v).append('\n'));
		if (authenticate) {
			String auth = base64(user.authenticate(sha256(text.toString().getBytes(StandardCharsets.UTF_8))));
			text.append("AUTH=").append(auth).append('\n');
		}
		return exchange(engine, bank.getURL(), text.toString(), bank.getAuthKey(protocolVersion), log);
	}

	private static Map<String, String> exchange(EbicsHttpEngineImpl engine, URL url, String request, RSAPublicKey bankAuthKey, File log)
			throws IOException, EbicsException {
		String response = new String(engine.post(url, request.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
		if (log != null) {
			Files.writeString(log.toPath(), "--- " + LocalDateTime.now() + " POST " + url + "\n" + request + "--- answer\n" + response,
					StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		}
		Map<String, String> answer = parse(response);
		if (answer.get("RETURNCODE") == null) {
			throw new IOException("no EBICS answer from " + url);
		}
		if (bankAuthKey != null) {
			int end = response.lastIndexOf("AUTH=");
			try {
				Signature s = Signature.getInstance("SHA256withRSA");
				s.initVerify(bankAuthKey);
				s.update(response.substring(0, Math.max(end, 0)).getBytes(StandardCharsets.UTF_8));
				if (end < 0 || !s.verify(base64(answer.get("AUTH")))) {
					throw new EbicsException("061001", "[EBICS_AUTHENTICATION_FAILED] the answer does not verify with the bank's authentication key");
				}
			} catch (GeneralSecurityException | IllegalArgumentException e) {
				throw new IOException("the bank's signature cannot be checked", e);
			}
		}
		if (!"000000".equals(answer.get("RETURNCODE"))) {
			throw new EbicsException(answer.get("RETURNCODE"), answer.get("REPORTTEXT"));
		}
		return answer;
	}

	private EbicsBankImpl bank() {
		return user.getPartner().getBank();
	}

	static Map<String, String> parse(String text) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String line : text.split("\n")) {
			int i = line.indexOf('=');
			if (i > 0) {
				fields.put(line.substring(0, i), line.substring(i + 1));
			}
		}
		return fields;
	}

	static String base64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	static byte[] base64(String text) {
		return Base64.getDecoder().decode(text);
	}

	static byte[] sha256(byte[] data) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(data);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return c.doFinal(data);
	}

	private static RSAPublicKey publicKey(String encoded) throws InvalidOrderDataFormatException {
		try {
			return (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(base64(encoded)));
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new InvalidOrderDataFormatException("bank key: " + e);
		}
	}

	private static X509Data x509Data(String certificate) {
		return new X509Data(Collections.singletonList(new X509Data.Choice(new X509Data.X509Certificate(base64(certificate)))));
	}
}
