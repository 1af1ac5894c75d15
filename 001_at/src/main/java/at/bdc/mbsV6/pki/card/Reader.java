package at.bdc.mbsV6.pki.card;

import at.bdc.mbsV6.exceptions.MBSException;

/**
 * A card reader of the native card library (mbscsp20.dll). Instances come from
 * ReaderFactory.getReader; the methods are bound when ReaderFactory has loaded the library.
 */
public class Reader
{
	protected Reader()
	{
	}

	/**
	 * @return above 0 when a card is present
	 */
	public native int getStatus();

	/**
	 * @return true for a reader with its own PIN pad
	 */
	public native boolean isSecure();

	/**
	 * @return the card in the reader, an ECard, ECardG4 or ECardng
	 */
	public native SCard connect() throws MBSException;

	public native void disconnect();
}
