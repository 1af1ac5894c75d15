// Stand-in for the bank's EBICS server (no bank at hand): a small HTTP server on localhost keeping real state, handing on to the JDK and BouncyCastle.
package ebicsbank;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The stand-in bank: java ebicsbank.StandInBank &lt;port&gt; &lt;data folder&gt;, answering on
 * http://localhost:&lt;port&gt;/ebics in the wire format of the stand-in client library. The data
 * folder holds bank.properties, written by hand before the first start:
 * <pre>
 * HOSTID=STANDINBANK
 * SIGNATURES=2
 * USER.PARTNER1.USER1=NEW
 * </pre>
 * (SIGNATURES: signatures an upload needs before it is executed; one USER line per subscriber the
 * bank knows). The bank adds its own keys and certificates, the subscribers' keys and states (NEW,
 * INI, HIA, READY, LOCKED) and the orders to that file. Uploads are kept in orders/, BTD serves
 * download/&lt;SERVICENAME&gt;_&lt;MSGNAME&gt;, the customer protocol (HAC) is protocol.txt.
 */
public class StandInBank implements HttpHandler {
	private static final String ORDER_TYPES = "INI HIA HPB SPR BTU BTD HVZ HVE HVS HAC HPD HAA HKD HTD";
	private final File dir;
	private final Properties state = new Properties();

	/** A refusal with its EBICS return code. */
	private static class Refusal extends Exception {
		private static final long serialVersionUID = 1L;
		private final String code;

		Refusal(String code, String text) {
			super(text);
			this.code = code;
		}
	}

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
		System.out.println("Stand-in bank at http://localhost:" + server.getAddress().getPort() + "/ebics");
	}

	/** Starts the bank on localhost (port 0: a free port). */
	public static HttpServer start(int port, File dir) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", new StandInBank(dir));
		server.start();
		return server;
	}

	StandInBank(File dir) throws Exception {
		this.dir = dir;
		try (Reader in = Files.newBufferedReader(new File(dir, "bank.properties").toPath())) {
			state.load(in);
		}
		if (state.getProperty("BANK.AUTHCERT") == null) {
			newKey("AUTH");
			newKey("ENCR");
			save();
		}
	}

	/** A bank key with its self-signed certificate. */
	private void newKey(String name) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		X500Name dn = new X500Name("CN=" + state.getProperty("HOSTID") + " " + name);
		Date now = new Date();
		byte[] cert = new JcaX509v3CertificateBuilder(dn, BigInteger.valueOf(now.getTime()), now, new Date(now.getTime() + 3650L * 86400000),
				dn, keys.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())).getEncoded();
		state.setProperty("BANK." + name + "KEY", b64(keys.getPrivate().getEncoded()));
		state.setProperty("BANK." + name + "CERT", b64(cert));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		byte[] answer = answer(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, answer.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(answer);
		}
	}

	private String answer(String request) {
		Map<String, String> rq = parse(request);
		Map<String, String> rs = new LinkedHashMap<>();
		String code = "000000";
		String text = "[EBICS_OK] OK";
		try {
			order(rq, request, rs);
		} catch (Refusal r) {
			code = r.code;
			text = r.getMessage();
		} catch (Exception e) {
			code = "061099";
			text = "[EBICS_INTERNAL_ERROR] " + e.toString().replace('\n', ' ');
		}
		try {
			save();
		} catch (IOException e) {
			code = "061099";
			text = "[EBICS_INTERNAL_ERROR] state not saved: " + e;
		}
		if (!code.equals("000000")) {
			rs.clear();
		}
		if (rq.get("PARTNERID") != null) {
			protocol(LocalDateTime.now().withNano(0) + " " + rq.get("PARTNERID") + " " + rq.get("USERID") + " " + rq.get("ORDERTYPE") + " "
					+ rs.getOrDefault("ORDERID", "-") + " " + code + " " + text + "\n");
		}
		// Answers are NAME=value lines, signed here as one text, and a download comes whole in
		// this single answer. An EBICS bank answers with XML. It runs each order as a transaction,
		// with an initialisation phase, data segments and, for downloads, a closing receipt step;
		// none of this happens here.
		StringBuilder out = new StringBuilder("RETURNCODE=" + code + "\nREPORTTEXT=" + text + "\n");
		rs.forEach((k, v) -> out.append(k).append('=').append(v).append('\n'));
		try {
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initSign(privateKey("AUTH"));
			s.update(out.toString().getBytes(StandardCharsets.UTF_8));
			return out + "AUTH=" + b64(s.sign()) + "\n";
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private void order(Map<String, String> rq, String request, Map<String, String> rs) throws Exception {
		String type = rq.get("ORDERTYPE");
		String partner = rq.get("PARTNERID");
		check(state.getProperty("HOSTID").equals(rq.get("HOSTID")), "091011", "[EBICS_INVALID_HOST_ID] unknown host " + rq.get("HOSTID"));
		if ("HEV".equals(type)) {
			rs.put("VERSIONS", "H005");
			return;
		}
		String user = "USER." + partner + "." + rq.get("USERID");
		String userState = state.getProperty(user);
		check(userState != null, "091003", "[EBICS_USER_UNKNOWN] " + partner + "/" + rq.get("USERID"));
		if ("INI".equals(type) || "HIA".equals(type)) {
			check(userState.equals("NEW") || userState.equals(type.equals("INI") ? "HIA" : "INI"), "091002",
					"[EBICS_INVALID_USER_OR_USER_STATE] " + type + " for a subscriber in state " + userState);
			for (String key : type.equals("INI") ? new String[] {"SIGKEY"} : new String[] {"AUTHKEY", "ENCRKEY"}) {
				publicKey(rq.get(key));
				state.setProperty(user + "." + key, rq.get(key));
			}
			// Once both INI and HIA have arrived, the subscriber is READY at once. An EBICS bank
			// keeps such a subscriber merely initialised until it has checked the initialisation
			// letters and released the subscriber.
			state.setProperty(user, userState.equals("NEW") ? type : "READY");
			rs.put("ORDERID", nextOrderId());
			return;
		}
		check(userState.equals("READY"), "091002", "[EBICS_INVALID_USER_OR_USER_STATE] subscriber in state " + userState);
		int auth = request.lastIndexOf("AUTH=");
		Signature x002 = Signature.getInstance("SHA256withRSA");
		x002.initVerify(publicKey(state.getProperty(user + ".AUTHKEY")));
		// X002 is checked over the raw request text before the last AUTH=. An EBICS bank checks it
		// over the canonicalized XML elements marked for authentication.
		x002.update(request.substring(0, Math.max(auth, 0)).getBytes(StandardCharsets.UTF_8));
		check(auth > 0 && x002.verify(b64(rq.get("AUTH"))), "061001", "[EBICS_AUTHENTICATION_FAILED] request does not verify with the subscriber's authentication key");
		String service = rq.get("SERVICENAME") + "/" + rq.get("MSGNAME");
		StringBuilder data = new StringBuilder();
		switch (type) {
		case "HPB":
			for (String name : new String[] {"AUTH", "ENCR"}) {
				String cert = state.getProperty("BANK." + name + "CERT");
				data.append(name + "KEY=" + b64(CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(b64(cert))).getPublicKey().getEncoded()) + "\n");
				data.append(name + "CERT=" + cert + "\n");
			}
			break;
		case "SPR":
			checkSignature(user, MessageDigest.getInstance("SHA-256").digest(" ".getBytes(StandardCharsets.UTF_8)), rq.get("SIGNATURE"));
			state.setProperty(user, "LOCKED");
			rs.put("ORDERID", nextOrderId());
			return;
		case "BTU":
			upload(rq, partner, service, rs);
			return;
		case "HVE":
		case "HVS":
			String order = "ORDER." + rq.get("ORDERREF");
			check("WAITING".equals(state.getProperty(order)) && partner.equals(state.getProperty(order + ".PARTNER"))
					&& partner.equals(rq.get("ORDERPARTNERID")) && service.equals(state.getProperty(order + ".SERVICE")), "091114",
					"[EBICS_ORDERID_UNKNOWN] no order " + rq.get("ORDERREF") + " of " + service + " awaits signatures");
			check(state.getProperty(order + ".DIGEST").equals(rq.get("DIGEST")), "091007", "[EBICS_DISTRIBUTED_SIGNATURE_AUTHORISATION_FAILED] digest does not match the order");
			checkSignature(user, b64(rq.get("DIGEST")), rq.get("SIGNATURE"));
			if (type.equals("HVS")) {
				state.setProperty(order, "CANCELLED");
			} else {
				List<String> signers = new ArrayList<>(Arrays.asList(state.getProperty(order + ".SIGNERS").split(",")));
				signers.remove("");
				check(!signers.contains(rq.get("USERID")), "091306", "[EBICS_DUPLICATE_SIGNATURE] " + rq.get("USERID") + " has signed already");
				signers.add(rq.get("USERID"));
				signed(order, signers);
			}
			rs.put("ORDERID", nextOrderId());
			return;
		case "HVZ":
			for (String key : new TreeSet<>(state.stringPropertyNames())) {
				if (key.matches("ORDER\\.[^.]+") && state.getProperty(key).equals("WAITING") && state.getProperty(key + ".PARTNER").equals(rq.getOrDefault("ORDERPARTNERID", partner))) {
					String signers = state.getProperty(key + ".SIGNERS");
					data.append("  <OrderDetails OrderID=\"" + key.substring(6) + "\" Service=\"" + state.getProperty(key + ".SERVICE") + "\" DataDigest=\""
							+ state.getProperty(key + ".DIGEST") + "\" NumSigRequired=\"" + state.getProperty("SIGNATURES") + "\" NumSigDone=\""
							+ (signers.isEmpty() ? 0 : signers.split(",").length) + "\" Signers=\"" + signers + "\"/>\n");
				}
			}
			if (data.length() > 0) {
				data.insert(0, "<HVZResponseOrderData>\n").append("</HVZResponseOrderData>\n");
			}
			break;
		case "BTD":
			File file = new File(dir, "download/" + rq.get("SERVICENAME") + "_" + rq.get("MSGNAME"));
			if (file.isFile() && inRange(LocalDate.ofInstant(new Date(file.lastModified()).toInstant(), ZoneId.systemDefault()).toString(), rq)) {
				download(user, Files.readAllBytes(file.toPath()), rs);
			}
			break;
		case "HAC":
			File protocol = new File(dir, "protocol.txt");
			for (String line : protocol.exists() ? Files.readAllLines(protocol.toPath()) : new ArrayList<String>()) {
				// HAC hands back the partner's raw lines of protocol.txt within the date range. An
				// EBICS bank sends the customer protocol as an XML status report.
				if (line.split(" ")[1].equals(partner) && inRange(line.substring(0, 10), rq)) {
					data.append(line).append('\n');
				}
			}
			break;
		case "HPD":
			data.append("HOSTID=" + state.getProperty("HOSTID") + "\nPROTOCOLVERSIONS=H005\nAUTHENTICATION=X002\nENCRYPTION=E002\nSIGNATURE=A006\nSIGNATURES="
					+ state.getProperty("SIGNATURES") + "\nORDERTYPES=" + ORDER_TYPES + "\n");
			break;
		case "HAA":
			String[] files = new File(dir, "download").list();
			for (String name : files == null ? new String[0] : files) {
				data.append("SERVICE=" + name.replaceFirst("_", "/") + "\n");
			}
			break;
		case "HKD":
		case "HTD":
			for (String key : new TreeSet<>(state.stringPropertyNames())) {
				if (key.matches("USER\\.[^.]+\\.[^.]+") && (type.equals("HKD") ? key.startsWith("USER." + partner + ".") : key.equals(user))) {
					data.append("PARTNERID=" + key.split("\\.")[1] + " USERID=" + key.split("\\.")[2] + " STATE=" + state.getProperty(key) + " ORDERTYPES=" + ORDER_TYPES + "\n");
				}
			}
			break;
		default:
			throw new Refusal("091005", "[EBICS_INVALID_ORDER_TYPE] " + type);
		}
		if (!type.equals("BTD")) {
			check(data.length() > 0, "090005", "[EBICS_NO_DOWNLOAD_DATA_AVAILABLE] " + type);
			download(user, data.toString().getBytes(StandardCharsets.UTF_8), rs);
		}
		check(!rs.isEmpty(), "090005", "[EBICS_NO_DOWNLOAD_DATA_AVAILABLE] " + service);
	}

	/** BTU: decrypts and keeps the file, checks each signature; the order waits until it has enough. */
	private void upload(Map<String, String> rq, String partner, String service, Map<String, String> rs) throws Exception {
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.DECRYPT_MODE, privateKey("ENCR"));
		byte[] data = aes(Cipher.DECRYPT_MODE, rsa.doFinal(b64(rq.get("TRANSKEY"))), b64(rq.get("ORDERDATA")));
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
		List<String> signers = new ArrayList<>();
		for (int i = 0; rq.containsKey("SIGNER." + i); i++) {
			String signer = rq.get("SIGNER." + i);
			check(state.getProperty("USER." + partner + "." + signer) != null, "091304", "[EBICS_SIGNER_UNKNOWN] " + signer);
			check("READY".equals(state.getProperty("USER." + partner + "." + signer)), "091305", "[EBICS_INVALID_SIGNER_STATE] " + signer);
			check(!signers.contains(signer), "091306", "[EBICS_DUPLICATE_SIGNATURE] " + signer);
			checkSignature("USER." + partner + "." + signer, digest, rq.get("SIGNATURE." + i));
			signers.add(signer);
		}
		String id = nextOrderId();
		new File(dir, "orders").mkdirs();
		Files.write(new File(dir, "orders/" + id).toPath(), data);
		state.setProperty("ORDER." + id + ".PARTNER", partner);
		state.setProperty("ORDER." + id + ".SERVICE", service);
		state.setProperty("ORDER." + id + ".DIGEST", b64(digest));
		signed("ORDER." + id, signers);
		rs.put("ORDERID", id);
	}

	/** Records the signers; with enough of them the order is executed, else it waits. */
	private void signed(String order, List<String> signers) {
		state.setProperty(order + ".SIGNERS", String.join(",", signers));
		// Every valid signature of a READY subscriber counts, whatever that subscriber's signature
		// class or permissions. Every subscriber also may send every type in ORDER_TYPES; an EBICS
		// bank checks both per subscriber and order type. DONE only marks the order, and its
		// decrypted file stays in orders/ without being executed.
		state.setProperty(order, signers.size() >= Integer.parseInt(state.getProperty("SIGNATURES")) ? "DONE" : "WAITING");
	}

	/** A006: RSASSA-PSS (SHA-256, MGF1 SHA-256, 32 bytes salt) over the digest, with the key from INI. */
	private void checkSignature(String user, byte[] digest, String signature) throws Exception {
		Signature a006 = Signature.getInstance("RSASSA-PSS");
		a006.setParameter(new PSSParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, 32, 1));
		a006.initVerify(publicKey(state.getProperty(user + ".SIGKEY")));
		a006.update(digest);
		check(signature != null && a006.verify(b64(signature)), "091301", "[EBICS_SIGNATURE_VERIFICATION_FAILED] signature of " + user.substring(5));
	}

	/** Order data for the subscriber: an AES key encrypted to the key from HIA, and the data under it. */
	private void download(String user, byte[] data, Map<String, String> rs) throws Exception {
		byte[] key = new byte[16];
		new SecureRandom().nextBytes(key);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, publicKey(state.getProperty(user + ".ENCRKEY")));
		rs.put("TRANSKEY", b64(rsa.doFinal(key)));
		rs.put("ORDERDATA", b64(aes(Cipher.ENCRYPT_MODE, key, data)));
	}

	private static boolean inRange(String date, Map<String, String> rq) {
		return rq.get("START") == null || (date.compareTo(rq.get("START")) >= 0 && date.compareTo(rq.get("END")) <= 0);
	}

	private String nextOrderId() {
		int next = Integer.parseInt(state.getProperty("NEXTORDER", "1"));
		state.setProperty("NEXTORDER", Integer.toString(next + 1));
		return String.format("%4s", Integer.toString(next, 36).toUpperCase()).replace(' ', '0');
	}

	private void save() throws IOException {
		try (Writer out = Files.newBufferedWriter(new File(dir, "bank.properties").toPath())) {
			state.store(out, "stand-in bank");
		}
	}

	private void protocol(String line) {
		try {
			Files.writeString(new File(dir, "protocol.txt").toPath(), line, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private PrivateKey privateKey(String name) throws GeneralSecurityException {
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(b64(state.getProperty("BANK." + name + "KEY"))));
	}

	private static PublicKey publicKey(String encoded) throws GeneralSecurityException {
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(b64(encoded)));
	}

	private static byte[] aes(int mode, byte[] key, byte[] data) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
		return c.doFinal(data);
	}

	private static void check(boolean ok, String code, String text) throws Refusal {
		if (!ok) {
			throw new Refusal(code, text);
		}
	}

	private static Map<String, String> parse(String text) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String line : text.split("\n")) {
			int i = line.indexOf('=');
			if (i > 0) {
				fields.put(line.substring(0, i), line.substring(i + 1));
			}
		}
		return fields;
	}

	private static String b64(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	private static byte[] b64(String text) {
		return Base64.getDecoder().decode(text);
	}
}
