/*
 * Builds a small jar, signs it with the JDK's keytool and jarsigner run as child processes, and
 * checks JarVerifier. The signed jar verifies and reports its signer. Copies with an entry, the
 * manifest or the signature file changed, or with an entry added, verify false. A copy with an
 * entry removed throws JarVerifyException, and the unsigned jar is reported unsigned and throws
 * JarSignatureException.
 */
package at.bdc.mbsV6.jarverify;

import static org.junit.jupiter.api.Assertions.*;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.function.UnaryOperator;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JarVerifierTest {

	@TempDir
	Path dir;

	/**
	 * The tool is taken from java.home/bin and its output is shown through inheritIO; a nonzero
	 * exit fails with the tool name.
	 */
	void run(String tool, String... args) throws Exception {
		String[] cmd = new String[args.length + 1];
		cmd[0] = Path.of(System.getProperty("java.home"), "bin", tool).toString();
		System.arraycopy(args, 0, cmd, 1, args.length);
		Process p = new ProcessBuilder(cmd).inheritIO().start();
		assertEquals(0, p.waitFor(), tool);
	}

	/** copies the jar, passing the text of one entry through change: null drops it, an entry the jar lacks is added */
	Path copy(Path jar, String name, String entry, UnaryOperator<String> change) throws Exception {
		Path out = dir.resolve(name);
		// The source is read without signature checks, and the output has no manifest of its own,
		// so META-INF entries are copied as ordinary entries in their original order.
		try (JarFile in = new JarFile(jar.toFile(), false); JarOutputStream os = new JarOutputStream(new FileOutputStream(out.toFile()))) {
			for (Enumeration<JarEntry> e = in.entries(); e.hasMoreElements();) {
				JarEntry je = e.nextElement();
				byte[] data = in.getInputStream(je).readAllBytes();
				if (je.getName().equals(entry)) {
					String text = change.apply(new String(data, StandardCharsets.UTF_8));
					if (text == null)
						continue;
					data = text.getBytes(StandardCharsets.UTF_8);
				}
				os.putNextEntry(new JarEntry(je.getName()));
				os.write(data);
			}
			// When the jar lacks the entry, change is applied to "" and the result is appended at
			// the end, as for qual/extra.xsl.
			if (in.getEntry(entry) == null) {
				os.putNextEntry(new JarEntry(entry));
				os.write(change.apply("").getBytes(StandardCharsets.UTF_8));
			}
		}
		return out;
	}

	@Test
	void acceptsJarSignedByJarsignerAndRefusesChangedOrUnsignedJar() throws Exception {
		Path plain = dir.resolve("plain.jar"), signed = dir.resolve("signed.jar"), ks = dir.resolve("ks.p12");
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		try (JarOutputStream os = new JarOutputStream(new FileOutputStream(plain.toFile()), mf)) {
			os.putNextEntry(new JarEntry("qual/transform.xsl"));
			os.write("<xsl:stylesheet/>".getBytes());
			os.putNextEntry(new JarEntry("config.properties"));
			os.write("a=b".getBytes());
			os.putNextEntry(new JarEntry("qual/README"));
			os.write("no dot".getBytes());
		}
		// PKCS12 keystore with one 2048-bit RSA key under alias "signer", valid for 30 days.
		run("keytool", "-genkeypair", "-keyalg", "RSA", "-keysize", "2048", "-alias", "signer", "-dname", "CN=Test Signer",
				"-validity", "30", "-storetype", "PKCS12", "-keystore", ks.toString(), "-storepass", "changeit");
		// jarsigner names the signature file after the alias, which gives the META-INF/SIGNER.SF
		// changed below.
		run("jarsigner", "-keystore", ks.toString(), "-storepass", "changeit", "-digestalg", "SHA-256",
				"-signedjar", signed.toString(), plain.toString(), "signer");

		JarVerifier verifier = new JarVerifier(signed.toFile(), false);
		assertTrue(verifier.isSignedJar());
		assertTrue(verifier.verify());
		assertTrue(verifier.getSignerCertificate().getSubjectDN().getName().contains("Test Signer"));

		// In turn: a signed entry's content, the manifest's main attributes, a signature file
		// header, and a new entry the manifest does not list.
		Path[] changed = {
				copy(signed, "entry.jar", "config.properties", s -> "a=c"),
				copy(signed, "manifest.jar", "META-INF/MANIFEST.MF", s -> s.replace("Manifest-Version: 1.0", "Manifest-Version: 1.1")),
				copy(signed, "sf.jar", "META-INF/SIGNER.SF", s -> s.replace("Created-By", "Created-by")),
				copy(signed, "added.jar", "qual/extra.xsl", s -> "<xsl:stylesheet/>") };
		for (Path jar : changed)
			assertFalse(new JarVerifier(jar.toFile(), false).verify(), jar.toString());
		// Drops qual/README while the manifest still lists it.
		Path removed = copy(signed, "removed.jar", "qual/README", s -> null);
		assertThrows(JarVerifyException.class, () -> new JarVerifier(removed.toFile(), false).verify());

		JarVerifier unsigned = new JarVerifier(plain.toFile(), false);
		assertFalse(unsigned.isSignedJar());
		assertThrows(JarSignatureException.class, unsigned::verify);
	}
}
