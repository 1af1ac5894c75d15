// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.client;

import de.businesslogics.ebics.schema.request.OrderID;
import de.businesslogics.ebics.schema.response.EbicsException;
import de.businesslogics.ebics.schema.types.SignatureVersion;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** INI and HIA (the subscriber's keys, sent unauthenticated) and SPR (locks the subscriber). */
public class KeyManagement {
	private final EbicsSession session;

	public KeyManagement(EbicsSession session) {
		this.session = session;
	}

	public OrderID sendINI(SignatureVersion version, RSAPublicKey key, List<X509Certificate> certificates) throws IOException, EbicsException {
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("SIGNATUREVERSION", version.toString());
		putKey(fields, "SIG", key, certificates);
		return new OrderID(session.send("INI", fields, false).get("ORDERID"));
	}

	public OrderID sendHIA(RSAPublicKey authKey, List<X509Certificate> authCertificates, RSAPublicKey encrKey,
			List<X509Certificate> encrCertificates) throws IOException, EbicsException {
		Map<String, String> fields = new LinkedHashMap<>();
		putKey(fields, "AUTH", authKey, authCertificates);
		putKey(fields, "ENCR", encrKey, encrCertificates);
		return new OrderID(session.send("HIA", fields, false).get("ORDERID"));
	}

	/** SPR: an order of one blank, signed by the subscriber. */
	public OrderID lockAccess() throws IOException, EbicsException {
		Map<String, String> fields = new LinkedHashMap<>();
		byte[] digest = EbicsSession.sha256(" ".getBytes(StandardCharsets.UTF_8));
		fields.put("SIGNATURE", EbicsSession.base64(session.getUser().sign(digest, null, null, "SPR")));
		return new OrderID(session.send("SPR", fields, true).get("ORDERID"));
	}

	private static void putKey(Map<String, String> fields, String name, RSAPublicKey key, List<X509Certificate> certificates) throws IOException {
		fields.put(name + "KEY", EbicsSession.base64(key.getEncoded()));
		if (certificates != null && !certificates.isEmpty()) {
			try {
				fields.put(name + "CERT", EbicsSession.base64(certificates.get(0).getEncoded()));
			} catch (CertificateEncodingException e) {
				throw new IOException(e);
			}
		}
	}
}
