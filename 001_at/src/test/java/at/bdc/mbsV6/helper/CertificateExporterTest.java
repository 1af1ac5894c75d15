/*
 * Writes a generated certificate to bdc_cs_2023.cer in the working folder and runs
 * CertificateExporter with no arguments. It expects cert.txt to hold each byte as a signed
 * literal, so 0x30 becomes "(byte)48," and 0xFF becomes "(byte)-1,". Both files are removed in
 * finally.
 */
package at.bdc.mbsV6.helper;

import static org.junit.jupiter.api.Assertions.*;

import at.bdc.mbsV6.MBSEngine;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class CertificateExporterTest {

	@Test
	void exportsCertificateAsByteArrayLiteral() throws Exception {
		// the exporter reads and writes in the working folder
		byte[] cert = MBSEngine.generateECx509Certificate("kbr-1", MBSEngine.generateECKeyPair());
		Path in = Path.of("bdc_cs_2023.cer"), out = Path.of("cert.txt");
		Files.write(in, cert);
		try {
			CertificateExporter.exportCertificate(new String[0]);
			StringBuilder expected = new StringBuilder();
			for (byte b : cert)
				expected.append("(byte)").append(b).append(",");
			assertEquals(expected.toString(), Files.readString(out));
		} finally {
			Files.deleteIfExists(in);
			Files.deleteIfExists(out);
		}
	}
}
