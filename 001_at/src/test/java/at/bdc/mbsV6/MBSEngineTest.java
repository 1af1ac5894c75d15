/*
 * Tests the static MBSEngine key, certificate, MAC and version calls. A generated EC key is fed
 * into both an X.509 certificate and a MAC signature, and that certificate's own public key must
 * verify the certificate and the MAC. Each bad argument must raise an MBSException with the same
 * parameter error code. The module version must gain a developer suffix while a marker file sits
 * in the test classes' root folder.
 */
package at.bdc.mbsV6;

import static org.junit.jupiter.api.Assertions.*;

import at.bdc.mbsV6.exceptions.MBSException;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class MBSEngineTest {

	/**
	 * Error code that every case in parameterErrors must carry; assertParameterError compares
	 * against it.
	 */
	static final int PARAMETER_ERROR = -2147483627;

	@Test
	void keyCertificateAndMacSignatureBelongTogether() throws Exception {
		byte[] key = MBSEngine.generateECKeyPair();
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(MBSEngine.generateECx509Certificate("kbr-1", key)));
		assertTrue(cert.getSubjectX500Principal().getName().contains("CN=kbr-1"));
		// Succeeds only if the certificate is signed by the key it carries, i.e. self-signed with
		// the generated key.
		cert.verify(cert.getPublicKey());

		CharSequence mac = MBSEngine.generateSignatureMAC("data to sign", "nonce-1", Base64.getEncoder().encodeToString(key));
		Signature sig = Signature.getInstance("SHA512withECDSA");
		sig.initVerify(cert.getPublicKey());
		// The MAC is a SHA512withECDSA signature over data and nonce joined with no separator,
		// "data to sign" + "nonce-1", returned as Base64.
		sig.update("data to signnonce-1".getBytes("UTF-8"));
		assertTrue(sig.verify(Base64.getDecoder().decode(mac.toString())));
	}

	@Test
	void parameterErrors() throws Exception {
		byte[] key = MBSEngine.generateECKeyPair();
		String b64 = Base64.getEncoder().encodeToString(key);
		assertParameterError(() -> MBSEngine.generateECx509Certificate(null, key));
		assertParameterError(() -> MBSEngine.generateECx509Certificate("", key));
		// 50 characters is the longest common name accepted; 51 is refused.
		assertParameterError(() -> MBSEngine.generateECx509Certificate("x".repeat(51), key));
		assertNotNull(MBSEngine.generateECx509Certificate("x".repeat(50), key));
		assertParameterError(() -> MBSEngine.generateECx509Certificate("kbr-1", new byte[] { 1, 2, 3 }));
		// Valid Base64 whose bytes are not a key from generateECKeyPair.
		assertParameterError(() -> MBSEngine.generateSignatureMAC("data", "nonce", "Z2FyYmxlZA=="));
		assertParameterError(() -> MBSEngine.generateSignatureMAC("data", "", b64));
		assertParameterError(() -> MBSEngine.generateSignatureMAC(null, "nonce", b64));
	}

	/**
	 * Lets each lambda both return a value and throw checked exceptions, so assertThrows can run
	 * it through call::run.
	 */
	interface Call {
		Object run() throws Exception;
	}

	static void assertParameterError(Call call) {
		MBSException e = assertThrows(MBSException.class, call::run);
		assertEquals(PARAMETER_ERROR, e.getErrorCode());
	}

	@Test
	void moduleVersionMarksDeveloperVersion() throws Exception {
		assertEquals(MBSEngine.MODULE_VERSION, MBSEngine.getModuleVersion());
		// The marker goes in the folder the test classes are loaded from; it is deleted in finally
		// so later tests see the plain version.
		Path dev = Paths.get(MBSEngineTest.class.getProtectionDomain().getCodeSource().getLocation().toURI())
				.resolve("Developer_Version.txt");
		Files.write(dev, new byte[0]);
		try {
			assertEquals(MBSEngine.MODULE_VERSION + " (Developer-Version)", MBSEngine.getModuleVersion());
		} finally {
			Files.delete(dev);
		}
	}
}
