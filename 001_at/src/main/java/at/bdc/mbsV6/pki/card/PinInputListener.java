/*
 * Callbacks on top of PinSource through which PIN entry reports its start, its end and each typed
 * or deleted character, without passing the digits.
 */
package at.bdc.mbsV6.pki.card;

import at.bdc.mbsV6.exceptions.CancelledException;

public interface PinInputListener extends PinSource {

	void endPinEntry(CardKeyInfo keyInfo, int maxLen) throws CancelledException, InterruptedException;

	void beginPinEntry(CardKeyInfo keyInfo, int maxLen) throws CancelledException, InterruptedException;

	void appendPinChar();

	void deletePinChar();

	void clearPin();
}
