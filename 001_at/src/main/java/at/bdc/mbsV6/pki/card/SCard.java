package at.bdc.mbsV6.pki.card;

import at.bdc.mbsV6.exceptions.MBSException;

/**
 * A signature card of the native card library, made by Reader.connect. The int results are 0 or
 * the error code.
 */
public class SCard
{
	protected SCard()
	{
	}

	/**
	 * @return the hash algorithm id (14 RIPEMD-160, 48 SHA-256, otherwise SHA-1)
	 */
	public native int getHashAlg();

	public native int changeToSignature();

	public native byte[] readSignatureCertificate() throws MBSException;

	public native int signInit(int hashAlg);

	public native int signUpdate(byte[] data);

	/**
	 * Signs with the PIN entered on the reader's PIN pad.
	 */
	public native byte[] signFinal() throws MBSException;

	/**
	 * @param pin the PIN in ISO-8859-1
	 */
	public native byte[] signFinalPIN(byte[] pin) throws MBSException;
}
