package at.bdc.mbsV6.pki.cardjava;

import at.bdc.mbsV6.exceptions.CancelledException;
import at.bdc.mbsV6.exceptions.FileNotFoundException;
import at.bdc.mbsV6.exceptions.InvalidPINException;
import at.bdc.mbsV6.exceptions.LockedException;
import at.bdc.mbsV6.exceptions.NotActivatedException;
import at.bdc.mbsV6.exceptions.PINConfirmationException;
import at.bdc.mbsV6.exceptions.PINFormatException;
import at.bdc.mbsV6.exceptions.SecurityStatusNotSatisfiedException;
import at.bdc.mbsV6.exceptions.SignatureCardException;
import at.bdc.mbsV6.exceptions.TimeoutException;
import at.bdc.mbsV6.helper.Logger;
import at.bdc.mbsV6.pki.card.CardKeyInfo;
import at.bdc.mbsV6.pki.card.PinInputListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

/**
 * A connected signature card, spoken to in plain ISO 7816-4/-8:
 * SELECT of the signature application SIG_AID answers an FCI whose proprietary template (A5) holds
 * the card number (5A), the hash algorithm id (80: 48 SHA-256, 14 RIPEMD-160, else SHA-1) and the
 * PIN's minimum and maximum length (81). EF C000 holds the DER signature certificate. PIN 81 guards
 * the key: VERIFY without data answers 63Cx with the retries left. PINs go to the card in ASCII,
 * padded with FF to the maximum length (CHANGE REFERENCE DATA: old block, then new block).
 * PSO COMPUTE DIGITAL SIGNATURE signs the hash. A reader with a PIN pad (PC/SC part 10 features
 * VERIFY_PIN_DIRECT and MODIFY_PIN_DIRECT) takes the PINs itself.
 */
public class SmartCardSession implements PinInfoProvider
{
	public static final byte[] SIG_AID = { (byte) 0xF0, 'S', 'I', 'G', 'N' };
	private static final int CERT_FILE = 0xC000;
	private static final int PIN_REF = 0x81;

	private Logger logger = Logger.getInstance();
	private Card card;
	private CardChannel channel;
	private int hashAlg;
	private byte[] cardNumber;
	private CardKeyInfo pinInfo;
	private int verifyFeature;
	private int modifyFeature;

	public SmartCardSession(Card card, Locale locale)
		throws CardException, SignatureCardException
	{
		this.card = card;
		channel = card.getBasicChannel();
		byte[] fci = selectApplication(channel);
		if (fci == null)
			throw new SignatureCardException("no signature application");
		cardNumber = find(fci, 0x5A);
		hashAlg = find(fci, 0x80)[0] & 0xFF;
		byte[] lengths = find(fci, 0x81);
		String label = ResourceBundle.getBundle("at.bdc.mbsV6.locale.Messages", locale).getString("Card_55");
		pinInfo = new CardKeyInfo(lengths[0], lengths[1], label, null, "pin", (byte) PIN_REF, null, 0);
		try {
			// GET_FEATURE_REQUEST is SCARD_CTL_CODE(3400), which Windows and pcsc-lite encode
			// differently. Its answer is a list of tag, length 4, control code.
			boolean windows = System.getProperty("os.name").startsWith("Windows");
			byte[] tlv = card.transmitControlCommand(windows ? 0x313520 : 0x42000D48, new byte[0]);
			for (int i = 0; i + 6 <= tlv.length; i += 2 + tlv[i + 1]) {
				int code = (tlv[i + 2] & 0xFF) << 24 | (tlv[i + 3] & 0xFF) << 16 | (tlv[i + 4] & 0xFF) << 8 | tlv[i + 5] & 0xFF;
				if (tlv[i] == 0x06)
					verifyFeature = code;
				if (tlv[i] == 0x07)
					modifyFeature = code;
			}
		} catch (CardException e) {
			logger.log("class SmartCardSession: no PIN pad: " + e.getMessage(), 2);
		}
	}

	/**
	 * @return the FCI of the signature application, or null if the card has none
	 */
	static byte[] selectApplication(CardChannel channel)
		throws CardException
	{
		ResponseAPDU r = channel.transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x00, SIG_AID, 256));
		return r.getSW() == 0x9000 ? r.getData() : null;
	}

	/**
	 * The value of the first BER-TLV with one-byte tag and length, looking into constructed ones.
	 */
	private static byte[] find(byte[] tlv, int tag)
	{
		for (int i = 0; i + 1 < tlv.length; i += 2 + (tlv[i + 1] & 0xFF)) {
			byte[] value = Arrays.copyOfRange(tlv, i + 2, i + 2 + (tlv[i + 1] & 0xFF));
			if ((tlv[i] & 0xFF) == tag)
				return value;
			if ((tlv[i] & 0x20) != 0 && (value = find(value, tag)) != null)
				return value;
		}
		return null;
	}

	public boolean readerIsSecure()
	{
		return verifyFeature != 0 && modifyFeature != 0;
	}

	public int getHashAlg()
	{
		return hashAlg;
	}

	public byte[] getCardNumber()
	{
		return cardNumber;
	}

	public void disconnect(boolean reset)
	{
		try {
			card.disconnect(reset);
		} catch (CardException e) {
			logger.log("class SmartCardSession: disconnect: " + e.getMessage(), 0);
		}
	}

	@Override
	public CardKeyInfo[] getPinInfos()
		throws SignatureCardException
	{
		try {
			retries();
		} catch (LockedException | NotActivatedException e) {
			// the state is recorded in pinInfo
		}
		return new CardKeyInfo[] { pinInfo };
	}

	@Override
	public byte[] getCertificate(CardKeyInfo keyInfo, PinInputListener listener)
		throws SignatureCardException, InterruptedException
	{
		if (keyInfo != null)
			verify(keyInfo, listener);
		check(transmit(new CommandAPDU(0x00, 0xA4, 0x02, 0x0C, new byte[] { (byte) (CERT_FILE >> 8), (byte) CERT_FILE })));
		// The first four bytes, a DER header, tell the length of the certificate.
		ByteArrayOutputStream cert = new ByteArrayOutputStream();
		int total = 4;
		while (cert.size() < total) {
			ResponseAPDU r = transmit(new CommandAPDU(0x00, 0xB0, cert.size() >> 8, cert.size() & 0xFF, Math.min(256, total - cert.size())));
			check(r);
			cert.write(r.getData(), 0, r.getData().length);
			byte[] h = cert.toByteArray();
			if (total == 4)
				total = (h[1] & 0xFF) < 0x80 ? 2 + h[1] : (h[1] & 0xFF) == 0x81 ? 3 + (h[2] & 0xFF) : 4 + ((h[2] & 0xFF) << 8 | h[3] & 0xFF);
		}
		return cert.toByteArray();
	}

	@Override
	public byte[] createSignature(InputStream input, CardKeyInfo keyInfo, PinInputListener listener, String hashName)
		throws SignatureCardException, InterruptedException
	{
		MessageDigest md;
		try {
			md = MessageDigest.getInstance(hashName != null && hashName.length() > 0 ? hashName : hashAlg == 48 ? "SHA-256" : hashAlg == 14 ? "RIPEMD-160" : "SHA-1");
			byte[] buf = new byte[4096];
			for (int n; (n = input.read(buf)) > 0;)
				md.update(buf, 0, n);
		} catch (Exception e) {
			throw new SignatureCardException("cannot hash data", e);
		}
		verify(keyInfo != null ? keyInfo : pinInfo, listener);
		ResponseAPDU r = transmit(new CommandAPDU(0x00, 0x2A, 0x9E, 0x9A, md.digest(), 256));
		check(r);
		return r.getData();
	}

	public void changePIN(PinChangeRequest request)
		throws SignatureCardException, InterruptedException
	{
		int retries = retries();
		if (readerIsSecure()) {
			request.onPinRetry(pinInfo, retries);
			check(pinPad(modifyFeature, 0x24, 2, new byte[] { 0, (byte) pinInfo.maxLength, (byte) pinInfo.maxLength, (byte) pinInfo.minLength, 3, 2, 3, 7, 4, 0, 1, 2, 0, 0, 0 }));
		} else {
			char[] oldPin = request.requestPin(pinInfo, retries);
			char[] newPin = oldPin == null ? null : request.requestPin(pinInfo);
			if (newPin == null)
				throw new CancelledException("no PIN entered");
			if (newPin.length < pinInfo.getEffectiveMin() || newPin.length > pinInfo.getEffectiveMax())
				throw new PINFormatException();
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			data.write(pad(oldPin), 0, pad(oldPin).length);
			data.write(pad(newPin), 0, pad(newPin).length);
			check(transmit(new CommandAPDU(0x00, 0x24, 0x00, PIN_REF, data.toByteArray())));
		}
		request.onConfirm();
	}

	private void verify(CardKeyInfo keyInfo, PinInputListener listener)
		throws SignatureCardException, InterruptedException
	{
		int retries = retries();
		if (readerIsSecure()) {
			listener.beginPinEntry(keyInfo, keyInfo.maxLength);
			try {
				check(pinPad(verifyFeature, 0x20, 1, new byte[] { (byte) keyInfo.maxLength, (byte) keyInfo.minLength, 2, 1, 7, 4, 0, 0, 0, 0 }));
			} finally {
				listener.endPinEntry(keyInfo, keyInfo.maxLength);
			}
		} else {
			char[] pin = listener.requestPin(keyInfo, retries);
			if (pin == null)
				throw new CancelledException("no PIN entered");
			check(transmit(new CommandAPDU(0x00, 0x20, 0x00, keyInfo.code & 0xFF, pad(pin))));
		}
	}

	/**
	 * Retries left of the PIN (VERIFY without data).
	 */
	private int retries()
		throws SignatureCardException
	{
		ResponseAPDU r = transmit(new CommandAPDU(0x00, 0x20, 0x00, PIN_REF));
		if ((r.getSW() & 0xFFF0) == 0x63C0) {
			pinInfo.markActivated(r.getSW() & 0x0F);
			return r.getSW() & 0x0F;
		}
		check(r);
		return pinInfo.statusValue;
	}

	private byte[] pad(char[] pin)
	{
		byte[] block = new byte[Math.max(pin.length, pinInfo.maxLength)];
		Arrays.fill(block, (byte) 0xFF);
		for (int i = 0; i < pin.length; i++)
			block[i] = (byte) pin[i];
		return block;
	}

	/**
	 * A PC/SC part 10 PIN_VERIFY or PIN_MODIFY structure: timeouts, ASCII digits left justified
	 * in blocks of the PIN's maximum length, the given fields, then the APDU with FF blocks.
	 */
	private ResponseAPDU pinPad(int feature, int ins, int blocks, byte[] fields)
		throws SignatureCardException
	{
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		s.write(new byte[] { 30, 30, (byte) 0x82, (byte) pinInfo.maxLength, 0 }, 0, 5);
		s.write(fields, 0, fields.length);
		byte[] apdu = new byte[5 + blocks * pinInfo.maxLength];
		Arrays.fill(apdu, (byte) 0xFF);
		System.arraycopy(new byte[] { 0, (byte) ins, 0, (byte) PIN_REF, (byte) (apdu.length - 5) }, 0, apdu, 0, 5);
		s.write(new byte[] { (byte) apdu.length, 0, 0, 0 }, 0, 4);
		s.write(apdu, 0, apdu.length);
		try {
			return new ResponseAPDU(card.transmitControlCommand(feature, s.toByteArray()));
		} catch (CardException e) {
			throw new SignatureCardException("PIN pad: " + e.getMessage(), e);
		}
	}

	private ResponseAPDU transmit(CommandAPDU command)
		throws SignatureCardException
	{
		try {
			return channel.transmit(command);
		} catch (CardException e) {
			throw new SignatureCardException("card: " + e.getMessage(), e);
		}
	}

	/**
	 * Turns a status word other than 9000 into the exception for it; the PIN pad's own ones are
	 * 6400 timeout, 6401 cancel, 6402 new PINs differ, 6403 PIN length.
	 */
	private void check(ResponseAPDU r)
		throws SignatureCardException
	{
		int sw = r.getSW();
		if (sw == 0x9000)
			return;
		logger.log("class SmartCardSession: SW " + Integer.toHexString(sw), 0);
		if ((sw & 0xFFF0) == 0x63C0) {
			pinInfo.markActivated(sw & 0x0F);
			InvalidPINException e = new InvalidPINException(pinInfo.label + ": " + (sw & 0x0F) + " retries left");
			e.setRetries(sw & 0x0F);
			throw e;
		}
		switch (sw) {
		case 0x6983:
			pinInfo.markBlocked();
			throw new LockedException(pinInfo.label + " blocked");
		case 0x6984:
			pinInfo.markNotActivated();
			throw new NotActivatedException(pinInfo.label + " not activated");
		case 0x6982:
			throw new SecurityStatusNotSatisfiedException();
		case 0x6A82:
			throw new FileNotFoundException();
		case 0x6400:
			throw new TimeoutException();
		case 0x6401:
			throw new CancelledException();
		case 0x6402:
			throw new PINConfirmationException();
		case 0x6403:
			throw new PINFormatException();
		default:
			throw new SignatureCardException("SW " + Integer.toHexString(sw));
		}
	}
}
