/*
 * Builds an IXSIL signature by hand over a small document with one reference whose only transform
 * is XsltTransform. It checks that the stylesheet's xsl:include is loaded through the resolver set
 * on the transform. It also checks that the digest written into DigestValue is SHA-256 of the
 * transformed output, not of the input XML.
 */
package at.bdc.mbsV6.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;

import at.bdc.mbsV6.helper.CertificateDateConverter;
import at.bdc.mbsV6.pki.DigestAlgorithmImplSHA256;
import at.bdc.mbsV6.pki.card.RsaSignatureAlgorithm;

import iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXML;
import iaik.ixsil.core.Position;
import iaik.ixsil.core.Signer;
import iaik.ixsil.core.SignerReference;
import iaik.ixsil.core.SignerSignedInfo;
import iaik.ixsil.util.URI;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.security.MessageDigest;
import java.util.Base64;

import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

class XsltTransformTest {

	/**
	 * The stylesheet include is resolved through the resolver, and the reference's SHA-256 digest is
	 * taken over the transformed data, which is the display data.
	 */
	@Test
	void digestIsTakenOverTheDisplayData() throws Exception {
		// The empty Sgntr element is where the Position below places the signature.
		String xml = "<ebz:Document xmlns:ebz='urn:ebz:xsd:StsRpt.001'><ebz:Sts>ACCP</ebz:Sts><ebz:Sgntr/></ebz:Document>";
		// The output omits the XML declaration and drops the ebz prefix, so it is exactly the
		// XHTML string asserted at the end.
		String included = "<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform' xmlns='http://www.w3.org/1999/xhtml'"
				+ " xmlns:ebz='urn:ebz:xsd:StsRpt.001' exclude-result-prefixes='ebz'><xsl:output omit-xml-declaration='yes'/>"
				+ "<xsl:template match='/'><html><body><xsl:value-of select='//ebz:Sts'/></body></html></xsl:template></xsl:stylesheet>";
		Document document = CertificateDateConverter.createDocument(xml);
		Signer signer = new Signer(document, new URI("xmldsig", null, "test", null, null),
				new Position("/ebz:Document/ebz:Sgntr", "ebz urn:ebz:xsd:StsRpt.001", 0));
		SignerSignedInfo signedInfo = signer.getSignature().getSignerSignedInfo();
		CanonicalizationAlgorithmImplCanonicalXML c14n = new CanonicalizationAlgorithmImplCanonicalXML();
		c14n.setURI(new URI("http://www.w3.org/TR/2001/REC-xml-c14n-20010315"));
		signedInfo.setCanonicalizationAlgorithm(c14n);
		signedInfo.setSignatureAlgorithm(new RsaSignatureAlgorithm(48));

		XsltTransform xslt = new XsltTransform();
		xslt.setStyleSheet(CertificateDateConverter.createDocument("<xsl:stylesheet version='1.0' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>"
				+ "<xsl:include href='display.xsl'/></xsl:stylesheet>").getDocumentElement(), new URI("http://base"));
		// Returns the included stylesheet for any href and keeps the href as system id; without
		// this resolver the include could not be found.
		xslt.setURIResolver((href, base) -> new StreamSource(new StringReader(included), href));
		SignerReference reference = signedInfo.createReference();
		reference.setDigestAlgorithm(new DigestAlgorithmImplSHA256());
		reference.setURI(new URI(""));
		reference.insertTransformAt(xslt, 0);
		// The input bytes are supplied directly instead of being resolved from URI "".
		reference.setExplicitData(new ByteArrayInputStream(xml.getBytes("UTF-8")), false);
		// Reads the reference's data after the transforms are processed, which is the display
		// data; this happens before the reference is added and signed.
		byte[] display = ((InputStream) reference.processTransforms(1, true)).readAllBytes();
		signedInfo.addReference(reference);
		signer.getSignature().sign();

		assertEquals("<html xmlns=\"http://www.w3.org/1999/xhtml\"><body>ACCP</body></html>", new String(display, "UTF-8"));
		// DigestValue holds Base64, so it is compared with the Base64 of SHA-256 over the display
		// bytes.
		assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(display)),
				document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "DigestValue").item(0).getTextContent());
	}
}
