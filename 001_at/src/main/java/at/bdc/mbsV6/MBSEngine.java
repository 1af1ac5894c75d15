package at.bdc.mbsV6;

import at.bdc.mbsV6.commands.MacSignatureGenerator;
import at.bdc.mbsV6.commands.QualifiedSignatureGenerator;
import at.bdc.mbsV6.exceptions.ErrorCodes;
import at.bdc.mbsV6.exceptions.MBSException;
import at.bdc.mbsV6.helper.CertificateDateConverter;
import at.bdc.mbsV6.helper.Logger;
import at.bdc.mbsV6.helper.SecurityProviderManager;
import at.bdc.mbsV6.locale.LocaleManager;
import at.bdc.mbsV6.pki.card.CardAccess;
import at.bdc.mbsV6.pki.card.CardSplashDialog;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.security.ecc.ecdsa.ECPrivateKey;
import iaik.security.ecc.interfaces.ECDSAPublicKey;
import iaik.x509.X509Certificate;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * Entry point of the card module.
 * 
 * The {@link #generateSignatureQual(CharSequence, CharSequence)} method creates
 * a signature with a chip card, shown in a card dialog.
 * 
 * The {@link #generateSignatureMAC(CharSequence, CharSequence, CharSequence)}
 * method creates a signature locally without a card.
 * 
 * The {@link #generateECKeyPair()} method creates a key pair and the
 * {@link #generateECx509Certificate(CharSequence, byte[])} method creates a
 * self-signed certificate based on the key pair.
 */
public class MBSEngine {
	/**
	 * Returned by getModuleVersion, with a suffix added when the developer resource is present.
	 * Every public method writes it to the log first.
	 */
	public static final String MODULE_VERSION = "2.0.11";

	/**
	 * Creates a signature with a chip card.
	 * 
	 * @param xmlDsigMethod    The XMLDSIG method, i.e. the name of the signature
	 *                         configuration in bdcConfig.jar
	 * @param xmlDocument      The XML document to be signed
	 * @return The signature, or null if the dialog ended without result.
	 * @throws MBSException If an error occurs or the dialog is canceled.
	 */
	public static CharSequence generateSignatureQual(CharSequence xmlDsigMethod, CharSequence xmlDocument) throws MBSException {
		// Signature-Preparations
		QualifiedSignatureGenerator generator = null;
		JFrame appFrame = null;

		Logger logger = null;
		try {
			logger = Logger.getInstance();
			logger.log("class MBSEngine: generateSignatureQual: version: " + MODULE_VERSION, 2);

			// The return value is unused here. The call runs before any signing or key work.
			SecurityProviderManager.getInstance();
			logger.log("class MBSEngine: generateSignatureQual: sec-provider installed: " + System.getProperty("IXSIL.BDC.MODUL"), 2);

			generator = new QualifiedSignatureGenerator(xmlDsigMethod, xmlDocument);
			logger.log("class MBSEngine: generateSignatureQual: after GenerateSignature constructor", 2);

			CharSequence binarySignature = null;
			// The frame only serves as the dialog's owner and carries the icon. It is disposed in
			// the finally block.
			appFrame = new JFrame();
			appFrame.setIconImage(new ImageIcon(MBSEngine.class.getResource("/at/bdc/mbsV6/ico/sign.png")).getImage());

			CardSplashDialog dialog = new CardSplashDialog(appFrame);
			dialog.setCommand(generator);
			dialog.setVisible(true);

			int dialogFlag = dialog.getState();

			// Any state other than the three checked leaves binarySignature null, so the method
			// returns null.
			if (dialogFlag == CardSplashDialog.STATE_FAILED) {
				// Exception Error on Signature
				throw dialog.getFailure();
			} else if (dialogFlag == CardSplashDialog.STATE_CANCELLED) {
				// changePIN treats this same code as a cancel.
				throw new MBSException("Signature-Dialog canceled by user.", ErrorCodes.MBS_CANCELED_BY_USER);
			} else if (dialogFlag == CardSplashDialog.STATE_SIGNING) {
				binarySignature = dialog.getResult();
			}

			logger.log("class MBSEngine: generateSignatureQual: end", 2);
			return binarySignature;
		} catch (MBSException e) {
			logger.log(e);
			throw e;
		} catch (Throwable e) {
			logger.log(e);
			throw new MBSException("Throwable:" + e.getMessage(), ErrorCodes.MBS_UNEXPECTED_ERROR);
		} finally {
			// This runs on every path, including exceptions. Generator is null if its constructor
			// threw, and the card is then not released.
			if (generator != null) {
				generator.releaseCard();
			}
			if (appFrame != null) {
				appFrame.dispose();
			}
		}
	}

	/**
	 * Creates a signature locally without a chip card.
	 * 
	 * @param dataToSign    The data to be signed
	 * @param nonce         The nonce passed to the signature generator
	 * @param ecPrivateKey  The private key data passed to the signature generator
	 * @return The signature
	 * @throws MBSException If an error occurs.
	 * @see #generateECx509Certificate(CharSequence, byte[])
	 */
	public static CharSequence generateSignatureMAC(CharSequence dataToSign, CharSequence nonce, CharSequence ecPrivateKey) throws MBSException {
		Logger logger = null;
		try {
			logger = Logger.getInstance();
			logger.log("class MBSEngine: generateSignatureMAC: version: " + MODULE_VERSION, 2);

			SecurityProviderManager.getInstance();
			logger.log("class MBSEngine: generateSignatureMAC: sec-provider installed: " + System.getProperty("IXSIL.BDC.MODUL"), 2);

			MacSignatureGenerator generator = new MacSignatureGenerator(dataToSign, nonce, ecPrivateKey);
			logger.log("class MBSEngine: generateSignatureMAC: after GenerateSignature constructor", 2);

			CharSequence binarySignature = generator.generate();

			logger.log("class MBSEngine: generateSignatureMAC: end", 2);
			return binarySignature;
		} catch (MBSException e) {
			logger.log(e);
			throw e;
		} catch (Throwable e) {
			logger.log(e);
			throw new MBSException("Throwable:" + e.getMessage(), ErrorCodes.MBS_UNEXPECTED_ERROR);
		}
	}

	/**
	 * This method is used to create a new 521 bit EC key pair. The private key is returned, the public key can be obtained from the private key.
	 * 
	 * @return The private key in encoded form.
	 * @throws MBSException If an error occurs.
	 */
	public static byte[] generateECKeyPair() throws MBSException {
		Logger logger = null;
		try {
			logger = Logger.getInstance();
			logger.log("class MBSEngine: generateECKeyPair: version: " + MODULE_VERSION, 2);
			SecurityProviderManager spm = SecurityProviderManager.getInstance();
			logger.log("class MBSEngine: generateECKeyPair: sec-provider installed: " + System.getProperty("IXSIL.BDC.MODUL"), 2);

			// The provider is named explicitly, so the "IAIK_ECC" provider must be registered or
			// this throws.
			KeyPairGenerator gen = KeyPairGenerator.getInstance("ECDSA", "IAIK_ECC");
			logger.log("class MBSEngine: generateECKeyPair: after KeyPairGenerator.getInstance", 2);
			gen.initialize(521, spm.getSecureRandom());
			logger.log("class MBSEngine: generateECKeyPair: after KeyPairGenerator.initialize", 2);
			
			KeyPair pair = gen.generateKeyPair();
			logger.log("class MBSEngine: generateECKeyPair: after KeyPairGenerator.generateKeyPair", 2);
			// Only the encoded private key is returned. The public key is recomputed from it when
			// the certificate is built.
			byte[] privateKey = pair.getPrivate().getEncoded();
			logger.log("class MBSEngine: generateECKeyPair: end", 2);
			return privateKey;
		} catch (Throwable e) {
			logger.log(e);
			logger.log("class MBSEngine: Check if error is caused by missing Secure-Random synchronization (Java >= 8u112 and iaik_jce < 5.4)", 2);
			logger.log("class MBSEngine: Java information: " + System.getProperty("java.version"), 2);
			logger.log("class MBSEngine: Classpath: " + System.getProperty("java.class.path"), 2);
			throw new MBSException("Throwable:" + e.getMessage(), ErrorCodes.MBS_UNEXPECTED_ERROR);
		}
	}

	/**
	 * This method is used to create a self-signed x509 certificate in encoded form.
	 * <p>
	 * The ecPrivateKey is created with {@link #generateECKeyPair()}. The public
	 * key of the certificate is created from the private key. The validity period of the certificate is 20 years.
	 * </p>
	 * 
	 * @param certId ID of the certificate (1 to 50 characters). This is entered
	 *               as the common name in the certificate.
	 * @param ecPrivateKey A key pair private key.
	 * @return The encoded certificate.
	 * @throws MBSException If a parameter is invalid or an error occurs.
	 * @see #generateSignatureMAC(CharSequence, CharSequence, CharSequence)
	 */
	public static byte[] generateECx509Certificate(CharSequence certId, byte[] ecPrivateKey) throws MBSException {
		Logger logger = null;
		try {
			logger = Logger.getInstance();
			logger.log("class MBSEngine: generateECx509Certificate: version: " + MODULE_VERSION, 2);
			SecurityProviderManager spm = SecurityProviderManager.getInstance();
			logger.log("class MBSEngine: generateECx509Certificate: sec-provider installed: " + System.getProperty("IXSIL.BDC.MODUL"), 2);

			// Null is checked before toString is called. The accepted length is 1 to 50
			// characters, and every parameter error shares one error code.
			if (certId == null)
				throw new MBSException("Parameter kbr not set", ErrorCodes.MBS_REQUEST_PARAMETER_INVALID);

			if (certId.toString().length() <= 0)
				throw new MBSException("Parameter kbr empty", ErrorCodes.MBS_REQUEST_PARAMETER_INVALID);

			if (certId.toString().length() > 50)
				throw new MBSException("Parameter kbr too long (max. 50 allowed)", ErrorCodes.MBS_REQUEST_PARAMETER_INVALID);

			ECDSAPublicKey publicKey = null;
			ECPrivateKey privateKey = null;

			// Parse failures are wrapped as MBSException with the parameter error code. The outer
			// MBSException branch then rethrows it unchanged instead of turning it into a generic
			// "Throwable:" error.
			try {
				privateKey = new ECPrivateKey(ecPrivateKey);
				logger.log("class MBSEngine: generateECx509Certificate: after ECPrivateKey", 2);
			} catch (Exception e) {
				throw new MBSException("Parameter ecPrivateKey not set or not correct:" + e.getMessage(), ErrorCodes.MBS_REQUEST_PARAMETER_INVALID);
			}

			// The public key is derived from the private key, so the certificate always matches
			// the key from generateECKeyPair.
			publicKey = privateKey.getPublicKey();
			logger.log("class MBSEngine: generateECx509Certificate: after ECDSAPublicKey", 2);

			X509Certificate backendCert = new X509Certificate();

			SecureRandom random = spm.getSecureRandom();

			// 10-digit serial number without leading zero
			String serialNr = "";
			// The first digit comes from nextInt(9) + 1, so it is 1 to 9 and the number never has
			// a leading zero. The other nine digits are 0 to 9. For example, "3" followed by
			// "071942586" gives 3071942586. That can exceed Integer.MAX_VALUE, which is why
			// BigInteger is used.
			serialNr = serialNr + (random.nextInt(9) + 1);
			int max = 10; // maxval excluded
			for (int i = 1; i <= 9; i++) {
				serialNr = serialNr + random.nextInt(max);
			}
			backendCert.setSerialNumber(new BigInteger(serialNr));

			Name issuerAndSubject = new Name();
			issuerAndSubject.addRDN(ObjectID.country, "AT");
			issuerAndSubject.addRDN(ObjectID.commonName, certId.toString());
			// The same Name is used as issuer and subject, which makes the certificate
			// self-signed.
			backendCert.setIssuerDN(issuerAndSubject);
			backendCert.setSubjectDN(issuerAndSubject);

			Date now = new Date();
			Calendar calendar = Calendar.getInstance();
			calendar.setTime(now);
			// The validity period runs from now to 20 calendar years later.
			calendar.add(Calendar.YEAR, 20);
			Date futureDate = calendar.getTime();

			backendCert.setValidNotBefore(CertificateDateConverter.convert(now));
			backendCert.setValidNotAfter(CertificateDateConverter.convert(futureDate));

			SubjectKeyIdentifier issuerKeyIdentifier = new SubjectKeyIdentifier(publicKey);
			backendCert.addExtension(issuerKeyIdentifier);

			/* Set Authority KeyIdentifier Extension */
			AuthorityKeyIdentifier authorityKeyIdentifier = new AuthorityKeyIdentifier();
			// Issuer and subject are the same key, so the authority key identifier reuses the
			// subject key identifier bytes.
			authorityKeyIdentifier.setKeyIdentifier(issuerKeyIdentifier.get());
			backendCert.addExtension(authorityKeyIdentifier);

			backendCert.addExtension(new BasicConstraints(true));

			/* Set KeyUsage Extension */
			backendCert.addExtension(new KeyUsage(1));

			backendCert.setPublicKey(publicKey);

			// Signing must come last, because the signature covers every field and extension set
			// above. Changing the certificate after this call would invalidate it.
			backendCert.sign(AlgorithmID.ecdsa_With_SHA512, privateKey, "IAIK_ECC");

			logger.log("class MBSEngine: generateECx509Certificate: end", 2);
			return backendCert.getEncoded();
		} catch (MBSException e) {
			logger.log(e);
			throw e;
		} catch (Throwable e) {
			logger.log(e);
			logger.log("class MBSEngine: Check if error is caused by missing Secure-Random synchronization (Java >= 8u112 and iaik_jce < 5.4)", 2);
			logger.log("class MBSEngine: Java information: " + System.getProperty("java.version"), 2);
			logger.log("class MBSEngine: Classpath: " + System.getProperty("java.class.path"), 2);
			throw new MBSException("Throwable:" + e.getMessage(), ErrorCodes.MBS_UNEXPECTED_ERROR);
		}
	}

	/**
	 * Changes the PIN of a chip card and shows a message box with the outcome,
	 * depending on success or the returned error code.
	 */
	public static void changePIN() {
		// Every outcome except success is shown as an error.
		int msgtype = JOptionPane.ERROR_MESSAGE;
		String msg = "";

		ResourceBundle rb = LocaleManager.getInstance().getBundle();

		try {
			CardAccess ca = CardAccess.getInstance();
			ca.changePIN();
			msg = rb.getString("ChangePIN_10"); // Successfully
			msgtype = JOptionPane.INFORMATION_MESSAGE;
		} catch (MBSException e) {
			int code = e.getErrorCode();

			// A code of 0 leaves msg empty, so no message box appears.
			if (code == 0) {
				// do nothing !!
			} else if ((code & ~0xff) == ErrorCodes.MBS_PIN_NOT_IDENTICAL) {
				msg = rb.getString("ChangePIN_20");
			} else if ((code & ~0xff) == ErrorCodes.MBS_PIN_BLOCKED) {
				msg = rb.getString("ChangePIN_30");
			} else if ((code & ~0xff) == ErrorCodes.MBS_PIN_TIMEOUT) {
				msg = rb.getString("ChangePIN_40");
			} else if ((code & ~0xff) == ErrorCodes.MBS_PIN_ERROR_MASK) {
				// the lowest 4 bits hold the remaining attempts
				int cnt = code & 0xf;
				// For a code whose low 4 bits are 3, the message reads ChangePIN_60 + "3" +
				// ChangePIN_70.
				if (cnt == 0) {
					msg = rb.getString("ChangePIN_50");
				} else {
					msg = rb.getString("ChangePIN_60") + cnt + rb.getString("ChangePIN_70");
				}
			} else if (code == ErrorCodes.MBS_INVALID_PIN) {
				msg = rb.getString("ChangePIN_80");
			} else if (code == ErrorCodes.MBS_FUNCTION_ABORTED) {
				msg = rb.getString("ChangePIN_90");
			} else if (code == ErrorCodes.MBS_CANCELED_BY_USER) {
				// canceled by user
				msg = rb.getString("ChangePIN_90");
			} else if (code == ErrorCodes.MBS_INVALID_CARD) {
				msg = rb.getString("ChangePIN_150");
			} else if (code == ErrorCodes.MBS_PIN_NOT_ACTIVATED) {
				msg = rb.getString("ChangePIN_160");
			} else {
				// anything else
				msg = rb.getString("ChangePIN_100");
			}
		} catch (Throwable e) {
			// Anything:
			msg = rb.getString("ChangePIN_100");
		}

		// Only a non-empty message is shown.
		if (msg.length() > 0) {
			JOptionPane.showMessageDialog(null,
					msg,
					rb.getString("MsgBox_20"),
					msgtype);
		}
	}

	/**
	 * Does nothing.
	 * 
	 * @throws MBSException Declared, never thrown.
	 */
	public static void readerScan() throws MBSException {
	}

	/**
	 * Method to check, if card-module is a developer version
	 * 
	 * @return true if the resource "/Developer_Version.txt" is present
	 */
	public static boolean isDeveloperVersion() {
		boolean ret = false;
		String filename = "/Developer_Version.txt";
		InputStream fis = null;

		try {
			// Only the presence of the resource matters. Its content is never read, and the stream
			// is closed at once.
			fis = MBSEngine.class.getResourceAsStream(filename);

			if (fis != null) {
				fis.close();
				ret = true;
			}

		} catch (Exception e) {
			// nothing...no developer-version!
		}
		return ret;
	}

	/**
	 * Method to get the version of the card-module
	 * 
	 * @return the version, marked if it is a developer version
	 */
	public static String getModuleVersion() {
		// This performs a resource lookup on every call.
		if (isDeveloperVersion() == false)
			return MODULE_VERSION;
		else
			return MODULE_VERSION + " (Developer-Version)";
	}

}
