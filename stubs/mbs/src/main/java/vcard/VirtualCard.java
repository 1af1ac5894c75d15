// Stand-in for the signature card and its reader: a virtual card that Debian's vsmartcard-vpcd
// driver of pcscd serves to the real PC/SC stack. It answers the ISO 7816 commands of
// at.bdc.mbsV6.pki.cardjava.SmartCardSession and nothing more; keys and certificate come from the
// JDK and BouncyCastle.
package vcard;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.Socket;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Arrays;
import java.util.Date;

import javax.crypto.Cipher;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The card side of vpcd: a TCP client of vpcd (localhost, port 35963 for the reader "Virtual PCD
 * 00 00"). Each message is a 2-byte big-endian length and a payload; a 1-byte payload is a control
 * (0 power off, 1 power on, 2 reset, 4 get ATR), anything else an APDU, answered with data and SW.
 * <p>
 * The card: application F0 'SIGN' with an FCI telling card number (5A), hash algorithm 48 = SHA-256
 * (80) and PIN lengths 6 to 8 (81); EF C000 holds a self-signed certificate valid from yesterday
 * for two years; PIN 81 with 3 retries, blocked at zero; VERIFY and CHANGE REFERENCE DATA take
 * ASCII PINs padded with FF to 8 bytes; PSO COMPUTE DIGITAL SIGNATURE signs a SHA-256 hash once per
 * VERIFY, EC as plain r||s, RSA as PKCS#1 v1.5 over the DigestInfo.
 * <p>
 * Usage: java vcard.VirtualCard [PIN [EC|RSA [port]]] (defaults 123456, EC P-256, 35963).
 */
public class VirtualCard implements Runnable
{
	static final byte[] AID = { (byte) 0xF0, 'S', 'I', 'G', 'N' };
	static final byte[] SHA256_INFO = { 0x30, 0x31, 0x30, 0x0D, 0x06, 0x09, 0x60, (byte) 0x86, 0x48, 0x01, 0x65, 0x03, 0x04, 0x02, 0x01, 0x05, 0x00, 0x04, 0x20 };
	static final int MAX = 8;

	private final byte[] atr;
	private final byte[] cardNumber = new byte[8];
	private final KeyPair keys;
	private final byte[] certificate;
	private final int port;
	private byte[] pin;
	private int retries = 3;
	private boolean appSelected, fileSelected, verified;
	private volatile boolean closed;
	private Socket socket;

	public VirtualCard(String pin, boolean rsa, int port) throws Exception
	{
		this.pin = pad(pin.getBytes("ISO-8859-1"));
		this.port = port;
		new SecureRandom().nextBytes(cardNumber);
		KeyPairGenerator generator = KeyPairGenerator.getInstance(rsa ? "RSA" : "EC");
		if (rsa)
			generator.initialize(2048);
		else
			generator.initialize(new ECGenParameterSpec("secp256r1"));
		keys = generator.generateKeyPair();
		X500Name name = new X500Name("CN=Virtual Card Holder,O=vcard,C=AT");
		long now = System.currentTimeMillis();
		certificate = new JcaX509v3CertificateBuilder(name, new BigInteger(1, cardNumber), new Date(now - 86400000L), new Date(now + 2 * 365 * 86400000L), name, keys.getPublic())
				.build(new JcaContentSignerBuilder(rsa ? "SHA256withRSA" : "SHA256withECDSA").build(keys.getPrivate())).getEncoded();
		// T=1, historical bytes "vcard-sign", check byte
		byte[] a = ("\u003B\u008A\u0080\u0001" + "vcard-sign" + "\0").getBytes("ISO-8859-1");
		for (int i = 1; i < a.length - 1; i++)
			a[a.length - 1] ^= a[i];
		atr = a;
	}

	public static void main(String[] args) throws Exception
	{
		new VirtualCard(args.length > 0 ? args[0] : "123456", args.length > 1 && args[1].equalsIgnoreCase("RSA"), args.length > 2 ? Integer.parseInt(args[2]) : 35963).run();
	}

	/**
	 * Serves vpcd until close, connecting again when the connection drops.
	 */
	@Override
	public void run()
	{
		while (!closed) {
			try (Socket s = new Socket("localhost", port)) {
				socket = s;
				DataInputStream in = new DataInputStream(s.getInputStream());
				DataOutputStream out = new DataOutputStream(s.getOutputStream());
				while (true) {
					byte[] message = new byte[in.readUnsignedShort()];
					in.readFully(message);
					byte[] answer = message.length == 1 ? control(message[0]) : process(message);
					if (answer != null) {
						out.writeShort(answer.length);
						out.write(answer);
						out.flush();
					}
				}
			} catch (IOException e) {
				if (!closed)
					try {
						Thread.sleep(1000);
					} catch (InterruptedException ie) {
						return;
					}
			}
		}
	}

	/**
	 * Takes the card out of the reader.
	 */
	public void close() throws IOException
	{
		closed = true;
		if (socket != null)
			socket.close();
	}

	private byte[] control(byte code)
	{
		if (code == 4)
			return atr;
		appSelected = fileSelected = verified = false;
		return null;
	}

	byte[] process(byte[] apdu)
	{
		int ins = apdu[1] & 0xFF, p1 = apdu[2] & 0xFF, p2 = apdu[3] & 0xFF;
		int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
		byte[] data = Arrays.copyOfRange(apdu, Math.min(5, apdu.length), Math.min(5, apdu.length) + lc);
		int le = apdu.length == 5 ? apdu[4] & 0xFF : apdu.length > 5 + lc ? apdu[5 + lc] & 0xFF : -1;
		if (le == 0)
			le = 256;
		try {
			if (ins == 0xA4 && p1 == 4) {
				fileSelected = false;
				appSelected = Arrays.equals(data, AID);
				if (!appSelected)
					return sw(0x6A82);
				byte[] prop = concat(tlv(0x5A, cardNumber), tlv(0x80, new byte[] { 48 }), tlv(0x81, new byte[] { 6, MAX }));
				return concat(tlv(0x6F, concat(tlv(0x84, AID), tlv(0xA5, prop))), sw(0x9000));
			}
			if (!appSelected)
				return sw(0x6985);
			if (ins == 0xA4 && p1 == 2) {
				fileSelected = lc == 2 && data[0] == (byte) 0xC0 && data[1] == 0;
				return sw(fileSelected ? 0x9000 : 0x6A82);
			}
			if (ins == 0xB0) {
				int offset = p1 << 8 | p2;
				if (!fileSelected)
					return sw(0x6986);
				if (offset > certificate.length)
					return sw(0x6B00);
				byte[] part = Arrays.copyOfRange(certificate, offset, Math.min(certificate.length, offset + le));
				return concat(part, sw(part.length < le ? 0x6282 : 0x9000));
			}
			if ((ins == 0x20 || ins == 0x24) && p2 == 0x81) {
				if (retries == 0)
					return sw(0x6983);
				if (lc == 0)
					return sw(0x63C0 | retries);
				if (lc != (ins == 0x20 ? MAX : 2 * MAX))
					return sw(0x6700);
				verified = Arrays.equals(Arrays.copyOf(data, MAX), pin);
				if (!verified)
					return sw(0x63C0 | --retries);
				retries = 3;
				if (ins == 0x24) {
					pin = Arrays.copyOfRange(data, MAX, 2 * MAX);
					verified = false;
				}
				return sw(0x9000);
			}
			if (ins == 0x2A && p1 == 0x9E && p2 == 0x9A) {
				if (!verified)
					return sw(0x6982);
				verified = false;
				return concat(sign(data), sw(0x9000));
			}
			return sw(0x6D00);
		} catch (Exception e) {
			return sw(0x6F00);
		}
	}

	private byte[] sign(byte[] hash) throws Exception
	{
		if (keys.getPrivate().getAlgorithm().equals("RSA")) {
			Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			rsa.init(Cipher.ENCRYPT_MODE, keys.getPrivate());
			return rsa.doFinal(concat(SHA256_INFO, hash));
		}
		Signature ec = Signature.getInstance("NONEwithECDSAinP1363Format");
		ec.initSign(keys.getPrivate());
		ec.update(hash);
		return ec.sign();
	}

	private static byte[] pad(byte[] pin)
	{
		byte[] block = new byte[MAX];
		Arrays.fill(block, (byte) 0xFF);
		System.arraycopy(pin, 0, block, 0, Math.min(pin.length, MAX));
		return block;
	}

	private static byte[] tlv(int tag, byte[] value)
	{
		return concat(new byte[] { (byte) tag, (byte) value.length }, value);
	}

	private static byte[] sw(int sw)
	{
		return new byte[] { (byte) (sw >> 8), (byte) sw };
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}
}
