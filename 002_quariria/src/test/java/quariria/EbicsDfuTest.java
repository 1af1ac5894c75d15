package quariria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import ebicsbank.StandInBank;
import ebicscaller.WriteParameterFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Every DIENST of ebics_dfu as its caller starts it (encrypted parameter file, key argument, own
 * JVM) against the stand-in bank, in the order a subscriber goes: keys first, then orders.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EbicsDfuTest {
	// The first password holds '/' and '~', which the caller escapes for decryptPw.
	private static final String[] PASSWORD = {null, "pa/ss~1", "secret2"};
	/**
	 * Service and message fields shared by the signing services BTU, HVE and HVS.
	 */
	private static final String SCT = "SERVICENAME=SCT\nMESSAGE=pain.001\n";

	@TempDir
	static Path dir;
	static HttpServer bank;
	/**
	 * Slot 0 holds the order that has one of its two signatures; slot 1 holds the transport-only
	 * order, which has none.
	 */
	static String[] waiting = new String[2];
	/**
	 * The DataDigest that HVZ reports for each waiting order, passed back as HASH to sign or
	 * cancel it.
	 */
	static String[] digest = new String[2];

	@BeforeAll
	static void startBank() throws Exception {
		Files.createDirectories(dir.resolve("bank/download"));
		// Each order needs two signatures, and both users start as NEW; spr and
		// bankRefusesLockedUser later read or depend on their state in this same file.
		Files.writeString(dir.resolve("bank/bank.properties"), "HOSTID=HOST1\nSIGNATURES=2\nUSER.P1.U1=NEW\nUSER.P1.U2=NEW\n");
		// Port 0 takes a free port; write reads the actual port from bank.getAddress().
		bank = StandInBank.start(0, dir.resolve("bank").toFile());
		// Starting at 1 keeps the user number equal to the PASSWORD index; slot 0 is null and
		// never used.
		for (int u = 1; u <= 2; u++) {
			String p12 = dir + "/u" + u + ".p12";
			keytool("-genkeypair", "-alias", "blebics_privatekey", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=U" + u,
					"-storetype", "PKCS12", "-keystore", p12, "-storepass", PASSWORD[u], "-keypass", PASSWORD[u]);
			keytool("-exportcert", "-rfc", "-alias", "blebics_privatekey", "-keystore", p12, "-storepass", PASSWORD[u], "-file", dir + "/u" + u + ".pem");
			// The whole PKCS12 file in Base-64 serves both as PRIVENCFILE and, inline, as
			// PRIVSIGFILECONT.
			Files.writeString(dir.resolve("u" + u + ".b64"), Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of(p12))));
		}
	}

	@AfterAll
	static void stopBank() {
		bank.stop(0);
	}

	private static void keytool(String... args) throws Exception {
		String[] command = new String[args.length + 1];
		// Uses keytool from the running JDK rather than one found on the PATH.
		command[0] = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		System.arraycopy(args, 0, command, 1, args.length);
		// keytool's output goes to keytool.txt, and any exit code other than 0 fails the setup.
		assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(dir.resolve("keytool.txt").toFile()).start().waitFor());
	}

	/** Writes the parameters of subscriber u (and the extra NAME=value lines) with the caller stand-in and runs ebics_dfu. */
	private static String run(String dienst, int u, String extra) throws Exception {
		return start(write(dienst, u, extra));
	}

	/** The parameter file as the caller writes it; returns the key argument. */
	private static String write(String dienst, int u, String extra) throws Exception {
		// Only the signing services get PRIVSIGPWX. extra comes last, so a test can add fields or
		// repeat one.
		String plain = "DIENST=" + dienst + "\nURL=http://localhost:" + bank.getAddress().getPort() + "/ebics\nHOSTID=HOST1\nPARTNERID=P1\nUSERID=U" + u
				+ "\nORDERID=1\nCERTFILE=" + dir + "/u" + u + ".pem\nPRIVENCFILE=" + dir + "/u" + u + ".b64\nPRIVENCPW=" + PASSWORD[u]
				+ "\nPRIVSIGFILECONT=" + Files.readString(dir.resolve("u" + u + ".b64")) + "\nPRIVSIGPW=" + PASSWORD[u] + "\nVERFUEGERID=" + u
				+ "\nRESULTFILE=" + dir + "/result.txt\nALIVEFILE=" + dir + "/alive.txt\nLOGFILE=" + dir + "/ebics.log\nDESTFILEPATH=" + dir + "/answer.txt\n"
				+ (dienst.matches("BTU|HVE|HVS") ? "PRIVSIGPWX=" + PASSWORD[u] + "\n" : "") + extra;
		Files.writeString(dir.resolve("plain.txt"), plain);
		// param.txt is overwritten on every call, so only the latest key matches it.
		return WriteParameterFile.write(dir.resolve("plain.txt").toFile(), dir.resolve("param.txt").toFile());
	}

	/** Starts ebics_dfu in its own JVM; the result file, else the response file. */
	private static String start(String key) throws Exception {
		// Removes outputs from the previous run so that a missing result cannot be read from stale
		// files.
		for (String f : new String[] {"result.txt", "response.txt", "answer.txt"}) {
			Files.deleteIfExists(dir.resolve(f));
		}
		// The child JVM gets the test classpath, the parameter file, the response file and the key
		// as arguments.
		Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", System.getProperty("java.class.path"),
				"quariria.ebics_dfu", dir + "/param.txt", dir + "/response.txt", key).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
		// waitFor returns false after 60 s, which fails the test.
		assertTrue(p.waitFor(60, TimeUnit.SECONDS));
		Path result = dir.resolve("result.txt");
		// Runs that fail write an [Error] text, which the last tests read through this fallback.
		return Files.readString(Files.exists(result) ? result : dir.resolve("response.txt"));
	}

	private static String answer() throws Exception {
		return Files.readString(dir.resolve("answer.txt"));
	}

	@Test
	@Order(1)
	void hev() throws Exception {
		assertEquals("[Result]\nVERSION=H005", run("HEV", 1, ""));
	}

	@Test
	@Order(2)
	void ini() throws Exception {
		// Both users send INI and HIA before any order; each answer carries a four-character order
		// id.
		assertTrue(run("INI", 1, "").matches("\\[Result\\]\nORDERID=\\w{4}"));
		assertTrue(run("INI", 2, "").matches("\\[Result\\]\nORDERID=\\w{4}"));
	}

	@Test
	@Order(3)
	void hia() throws Exception {
		assertTrue(run("HIA", 1, "").matches("\\[Result\\]\nORDERID=\\w{4}"));
		assertTrue(run("HIA", 2, "").matches("\\[Result\\]\nORDERID=\\w{4}"));
	}

	@Test
	@Order(4)
	void hpb() throws Exception {
		String r = run("HPB", 1, "");
		// HPB writes the bank keys and certificates to four numbered files in dir.
		assertEquals("[Result]\nBANKENCFILE=" + dir + "/result1.txt\nBANKAUTHFILE=" + dir + "/result2.txt\nBANKECERTFILE=" + dir + "/result3.txt\nBANKACERTFILE="
				+ dir + "/result4.txt\n", r);
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		X509Certificate enc = (X509Certificate) cf.generateCertificate(Files.newInputStream(dir.resolve("result3.txt")));
		X509Certificate aut = (X509Certificate) cf.generateCertificate(Files.newInputStream(dir.resolve("result4.txt")));
		assertEquals("CN=HOST1 ENCR", enc.getSubjectX500Principal().getName());
		assertEquals("CN=HOST1 AUTH", aut.getSubjectX500Principal().getName());
		// Strips the PEM lines and all whitespace so that result2 can be compared with the Base-64
		// public key of the authentication certificate.
		String key = Files.readString(dir.resolve("result2.txt")).replaceAll("-----[A-Z ]+-----|\\s", "");
		assertEquals(Base64.getEncoder().encodeToString(aut.getPublicKey().getEncoded()), key);
		assertTrue(Files.readString(dir.resolve("ebics.log")).contains("ORDERTYPE=HPB"));
		// Kept under their own names for the later runs that pass them as BANKENCCERTFILE and
		// BANKAUTCERTFILE.
		Files.copy(dir.resolve("result3.txt"), dir.resolve("bankenc.pem"));
		Files.copy(dir.resolve("result4.txt"), dir.resolve("bankaut.pem"));
	}

	@Test
	@Order(5)
	void btu() throws Exception {
		// Upload 0 is signed by U1 alone; upload 1 adds U2's signature in the same call, reaching
		// SIGNATURES=2; upload 2 is transport only.
		String[] ids = new String[3];
		String[] extra = {"", "USERID2=U2\nCERTFILE2=" + dir + "/u2.pem\nPRIVENCFILE2=" + dir + "/u2.b64\nPRIVENCPW2=" + PASSWORD[2] + "\nPRIVSIGFILECONT2="
				+ Files.readString(dir.resolve("u2.b64")) + "\nPRIVSIGPWX2=" + PASSWORD[2] + "\nVERFUEGERID2=2\n", "ONLYTRANSPORT=YES\n"};
		for (int i = 0; i < 3; i++) {
			Files.writeString(dir.resolve("pay" + i + ".xml"), "<Document>payment " + i + "</Document>");
			String r = run("BTU", 1, SCT + "SOURCEFILE=" + dir + "/pay" + i + ".xml\n" + extra[i]);
			assertTrue(r.matches("\\[Result\\]\nRESULT=OK\nORDERID=\\w{4}"), r);
			// The last four characters are the order id, as the regex above guarantees.
			ids[i] = r.substring(r.length() - 4);
		}
		waiting[0] = ids[0];
		waiting[1] = ids[2];
		// Only the order with both signatures is DONE right away; the other two are still waiting.
		assertEquals("DONE", bankState("ORDER." + ids[1]));
	}

	private static String bankState(String key) throws Exception {
		// Pattern.quote keeps the dot in keys like ORDER.xxxx literal.
		Matcher m = Pattern.compile(Pattern.quote(key) + "=(\\w+)").matcher(Files.readString(dir.resolve("bank/bank.properties")));
		return m.find() ? m.group(1) : null;
	}

	@Test
	@Order(6)
	void hvz() throws Exception {
		String r = run("HVZ", 1, "BANKENCCERTFILE=" + dir + "/bankenc.pem\nBANKAUTCERTFILE=" + dir + "/bankaut.pem\n");
		assertEquals("[Result]\nRESULT=OK\nANTWORTDATEI=" + dir + "/answer.txt", r);
		String hvz = answer();
		// Split count minus one is the number of OrderDetails elements, so exactly the two waiting
		// orders must be listed.
		assertEquals(2, hvz.split("<OrderDetails").length - 1, hvz);
		for (int i = 0; i < 2; i++) {
			// NumSigDone is 1 - i, which gives 1 for the once-signed order and 0 for the
			// transport-only one.
			Matcher m = Pattern.compile("OrderID=\"" + waiting[i] + "\" Service=\"SCT/pain.001\" DataDigest=\"([^\"]+)\" NumSigRequired=\"2\" NumSigDone=\"" + (1 - i)).matcher(hvz);
			assertTrue(m.find(), hvz);
			digest[i] = m.group(1);
		}
	}

	@Test
	@Order(7)
	void hve() throws Exception {
		// U2 adds the missing second signature, which completes the order.
		String r = run("HVE", 2, SCT + "ORDERIDSTR=" + waiting[0] + "\nHASH=" + digest[0] + "\n");
		assertTrue(r.matches("\\[Result\\]\nRESULT=OK\nORDERID=\\w{4}"), r);
		assertEquals("DONE", bankState("ORDER." + waiting[0]));
	}

	@Test
	@Order(8)
	void hvs() throws Exception {
		String r = run("HVS", 1, SCT + "ORDERIDSTR=" + waiting[1] + "\nHASH=" + digest[1] + "\n");
		assertTrue(r.matches("\\[Result\\]\nRESULT=OK\nORDERID=\\w{4}"), r);
		// After the cancel nothing is waiting, so HVZ answers NODATA.
		assertEquals("[Result]\nRESULT=OK\nANTWORT=NODATA", run("HVZ", 1, ""));
	}

	@Test
	@Order(9)
	void btd() throws Exception {
		Files.writeString(dir.resolve("bank/download/EOP_camt.053"), "<Document>statement</Document>");
		assertEquals("[Result]\nRESULT=OK\nANTWORTDATEI=" + dir + "/answer.txt", run("BTD", 1, "SERVICENAME=EOP\nMESSAGE=camt.053\n"));
		assertEquals("<Document>statement</Document>", answer());
		assertEquals("[Result]\nRESULT=OK\nANTWORT=NODATA", run("BTD", 1, "SERVICENAME=STM\nMESSAGE=mt940\n"));
	}

	@Test
	@Order(10)
	void informationDownloads() throws Exception {
		// Map.of has no fixed order, but each entry is a separate run that overwrites answer.txt,
		// so the order does not matter.
		Map<String, String> expected = Map.of("HAC", " P1 U1 BTU ", "HPD", "HOSTID=HOST1", "HAA", "SERVICE=EOP/camt.053", "HKD", "USERID=U2 STATE=READY",
				"HTD", "USERID=U1 STATE=READY");
		for (Map.Entry<String, String> e : expected.entrySet()) {
			String r = run(e.getKey(), 1, "BANKENCCERTFILE=" + dir + "/bankenc.pem\nBANKAUTCERTFILE=" + dir + "/bankaut.pem\n");
			assertEquals("[Result]\nRESULT=OK\nANTWORTDATEI=" + dir + "/answer.txt", r, e.getKey());
			assertTrue(answer().contains(e.getValue()), e.getKey() + ": " + answer());
		}
	}

	@Test
	@Order(11)
	void spr() throws Exception {
		// SPR sent by U2 sets its user state to LOCKED in bank.properties.
		assertEquals("[Result]\nRESULT=OK", run("SPR", 2, ""));
		assertEquals("LOCKED", bankState("USER.P1.U2"));
	}

	@Test
	@Order(12)
	void bankRefusesLockedUser() throws Exception {
		String r = run("HTD", 2, "");
		assertTrue(r.startsWith("[Result]\nRESULT=ERROR\nFEHLER=091002 "), r);
	}

	@Test
	@Order(13)
	void faultyParameterFile() throws Exception {
		// The key is valid, but param.txt is replaced with plain text it cannot decrypt.
		String key = write("HEV", 1, "");
		Files.writeString(dir.resolve("param.txt"), "DIENST=HEV\n");
		assertEquals("[Error]\nText=Error reading parameter file " + dir + "/param.txt\nLong=Error reading parameter file " + dir + "/param.txt", start(key));
	}

	@Test
	@Order(14)
	void wrongKey() throws Exception {
		// The key from the first write is used with the file from the second.
		String otherKey = write("HTD", 1, "");
		write("HEV", 1, "");
		assertTrue(start(otherKey).startsWith("[Error]\nText=Error reading parameter file "));
	}

	@Test
	@Order(15)
	void unreadableFilesAreReported() throws Exception {
		// The file exists when the parameters are written but is deleted before the run, so the
		// error comes from ebics_dfu itself.
		Files.writeString(dir.resolve("gone.xml"), "<Document>gone</Document>");
		String key = write("BTU", 1, SCT + "SOURCEFILE=" + dir + "/gone.xml\n");
		Files.delete(dir.resolve("gone.xml"));
		assertTrue(start(key).startsWith("[Error]\nText=Error reading source file " + dir + "/gone.xml"));
		// The repeated CERTFILE points at the Base-64 keystore, which is expected to fail as a
		// certificate; PRIVENCFILE points at a file that does not exist.
		assertTrue(run("INI", 1, "CERTFILE=" + dir + "/u1.b64\n").startsWith("[Error]\nText=Error reading certificate\n"));
		assertTrue(run("INI", 1, "PRIVENCFILE=" + dir + "/gone.b64\n").startsWith("[Error]\nText=Error reading private enc key\n"));
	}
}
