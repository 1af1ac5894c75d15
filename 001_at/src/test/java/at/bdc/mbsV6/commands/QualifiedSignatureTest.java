/*
 * Runs MBSEngine.generateSignatureQual on a background FutureTask while the test thread operates
 * the Swing card and PIN dialogs through CardUi. Before each test a fresh virtual card is inserted
 * and the StatusReport XML is read; after each test the card is removed. The success test signs
 * once after a wrong PIN, then reads the signing certificate back from the card and validates the
 * result with the JDK XML signature API. The failure test checks the error code for cancel,
 * foreign namespace, bad display character and a tampered configuration jar.
 */
package at.bdc.mbsV6.commands;

import static at.bdc.mbsV6.pki.cardjava.CardUi.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.bdc.mbsV6.MBSEngine;
import at.bdc.mbsV6.exceptions.MBSException;
import at.bdc.mbsV6.pki.card.CardAccess;
import at.bdc.mbsV6.pki.card.CardSplashDialog;
import at.bdc.mbsV6.pki.cardjava.PinEntryDialog;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import vcard.VirtualCard;

/**
 * MBSEngine.generateSignatureQual with the method StatusReport of bdcConfig.jar and the virtual EC
 * card on pcscd's vpcd reader, the card dialog and the PIN dialog driven from here. Needs pcscd
 * with vsmartcard-vpcd and an X display.
 */
public class QualifiedSignatureTest
{
	/**
	 * Display stylesheet from the source tree; the success test uses it as the content of the
	 * "display.xsl" reference and to recompute the display data.
	 */
	private static final Path XSL = Paths.get("src/config/bdcConfig/StatusReport/display.xsl");

	private VirtualCard card;
	private String xml;
	/**
	 * The running signing call; start replaces it, and failure and the success test read its
	 * outcome with a 60 second limit.
	 */
	private FutureTask<CharSequence> job;

	@BeforeEach
	void insertCard() throws Exception
	{
		// The flag is CardUi's rsa parameter, so false inserts the non-RSA card.
		card = startCard(false);
		xml = new String(Files.readAllBytes(Paths.get("src/test/resources/StatusReport.xml")), StandardCharsets.UTF_8);
	}

	@AfterEach
	void removeCard() throws Exception
	{
		stopCard(card);
	}

	@Test
	void signsAfterWrongPinAndVerifiesWithCardCertificate() throws Exception
	{
		start(xml);
		Window dialog = awaitWindow(CardSplashDialog.class);
		sign(dialog, "000000");
		// the card dialog stays open after a wrong PIN, so the user signs again
		assertEquals(rb.getString("Signature_100") + 2 + rb.getString("Signature_110"), closeBox());
		sign(dialog, "123456");
		// Blocks until the job ends; a hang surfaces as TimeoutException and a failure as
		// ExecutionException.
		String signed = job.get(60, TimeUnit.SECONDS).toString();

		CardAccess access = CardAccess.getInstance();
		// The card is opened again after the job, expected to switch to the signature application
		// with result 0, and released so stopCard can close it.
		assertEquals(0, access.changeToSignature());
		byte[] cardCertificate = access.readSignatureCertificate();
		access.release();

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(signed)));
		Element element = (Element) doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
		// The signature must be inserted inside the Sgntr element of the document.
		assertEquals("Sgntr", element.getParentNode().getLocalName());
		byte[] xsl = Files.readAllBytes(XSL);
		X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cardCertificate));
		DOMValidateContext context = new DOMValidateContext(certificate.getPublicKey(), element);
		// only the reference URI="display.xsl" is dereferenced
		context.setURIDereferencer((uri, c) -> new OctetStreamData(new ByteArrayInputStream(xsl)));
		XMLSignature signature = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context);
		// The first X509Data in KeyInfo must hold exactly the card's certificate, the same one
		// whose key validates below.
		assertEquals(certificate, ((X509Data) signature.getKeyInfo().getContent().get(0)).getContent().get(0));
		assertTrue(signature.getSignatureValue().validate(context));
		List<Reference> references = signature.getSignedInfo().getReferences();
		// Index 0 is the URI "" reference with the XSLT transform, index 1 the display.xsl
		// reference.
		assertEquals(2, references.size());
		assertEquals("display.xsl", references.get(1).getURI());
		assertTrue(references.get(1).validate(context));
		// The first reference's XSLT transform includes display.xsl, which the validator's secure
		// processing refuses to read: its digest is recomputed here.
		ByteArrayOutputStream display = new ByteArrayOutputStream();
		TransformerFactory.newInstance().newTransformer(new StreamSource(XSL.toFile()))
				.transform(new StreamSource(new StringReader(xml)), new StreamResult(display));
		assertEquals("", references.get(0).getURI());
		assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(display.toByteArray()), references.get(0).getDigestValue());
	}

	@Test
	void cancelOtherNamespaceBadCharacterAndChangedConfigurationFail() throws Exception
	{
		// Clicking the SplashScreen_50 label in the card dialog cancels; the job must fail with
		// the code expected for cancel.
		start(xml);
		click(awaitWindow(CardSplashDialog.class), "SplashScreen_50");
		assertEquals(-2147483631, failure());

		// the card dialog opens and, once the card is read, closes with the failure
		start(xml.replace("urn:ebz:xsd:StsRpt.001", "urn:ebz:xsd:Other"));
		assertEquals(-2147483630, failure());

		// an em dash in a display datum is outside the characters the display data may hold
		start(xml.replace("GmbH", "GmbH \u2014 Wien"));
		assertEquals(-2147483629, failure());

		// bdcConfig.jar is rewritten in place with only display.xsl changed, so its content no
		// longer matches what it was signed with.
		Path jar = Paths.get("target/classes/bdcConfig.jar");
		// Original bytes are kept in memory and written back in finally so later tests get the
		// signed jar.
		byte[] signedJar = Files.readAllBytes(jar);
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(signedJar));
				ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(jar))) {
			for (ZipEntry e; (e = in.getNextEntry()) != null;) {
				byte[] data = in.readAllBytes();
				// A fresh ZipEntry carrying only the name lets the stream recompute size and CRC,
				// since the changed entry has a new length.
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(e.getName().endsWith("display.xsl") ? new String(data, StandardCharsets.UTF_8).replace("Debtor", "Payee").getBytes(StandardCharsets.UTF_8) : data);
			}
		}
		try {
			// refused before any dialog opens
			assertEquals(-2147483647, assertThrows(MBSException.class, () -> MBSEngine.generateSignatureQual("StatusReport", xml)).getErrorCode());
		} finally {
			Files.write(jar, signedJar);
		}
	}

	/**
	 * Runs the signing call on its own thread so this thread stays free to drive the dialogs; call
	 * it before awaitWindow.
	 */
	private void start(String document)
	{
		job = new FutureTask<CharSequence>(() -> MBSEngine.generateSignatureQual("StatusReport", document));
		new Thread(job).start();
	}

	/**
	 * Expects the job to end with an MBSException and returns its code; any other cause type ends
	 * in a ClassCastException.
	 */
	private int failure() throws Exception
	{
		ExecutionException e = assertThrows(ExecutionException.class, () -> job.get(60, TimeUnit.SECONDS));
		return ((MBSException) e.getCause()).getErrorCode();
	}

	/**
	 * Presses sign in the card dialog and enters the PIN in the PIN dialog.
	 */
	private void sign(Window dialog, String pin) throws Exception
	{
		click(dialog, "SplashScreen_30");
		Window entry = awaitWindow(PinEntryDialog.class);
		JPasswordField field = find(entry, JPasswordField.class).get(0);
		// The PIN is set on the EDT and waited for, so the field holds it before the button press
		// is queued.
		SwingUtilities.invokeAndWait(() -> field.setText(pin));
		press(entry, "JDlgPinEntry_20");
	}

	/**
	 * Clicks a text label of the card dialog once the dialog has enabled it.
	 */
	private void click(Window dialog, String key) throws Exception
	{
		// Polls up to 200 times at 100 ms, about 20 seconds, because the label is enabled only
		// once the dialog is ready.
		for (int i = 0; i < 200; i++) {
			for (JLabel l : find(dialog, JLabel.class))
				if (l.isEnabled() && rb.getString(key).equals(l.getText())) {
					// A synthetic MOUSE_CLICKED with one click, dispatched on the EDT, reaches the
					// label's mouse listeners.
					SwingUtilities.invokeLater(() -> l.dispatchEvent(new MouseEvent(l, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, 1, false)));
					return;
				}
			Thread.sleep(100);
		}
		throw new AssertionError("no enabled " + key);
	}
}
