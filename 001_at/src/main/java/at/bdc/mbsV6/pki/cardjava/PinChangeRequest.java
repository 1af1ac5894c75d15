package at.bdc.mbsV6.pki.cardjava;

import at.bdc.mbsV6.exceptions.CancelledException;
import at.bdc.mbsV6.pki.card.CardKeyInfo;
import at.bdc.mbsV6.pki.card.PinSource;

/**
 * Callbacks of SmartCardSession.changePIN. Without a PIN pad the session asks requestPin(keyInfo,
 * retriesLeft) for the old PIN and requestPin(keyInfo) for the new one; a null PIN cancels. With a
 * PIN pad the PINs are typed on the reader and the session only reports its steps.
 */
public interface PinChangeRequest extends PinSource
{
	char[] requestPin(CardKeyInfo keyInfo) throws CancelledException, InterruptedException;

	/**
	 * The reader's PIN pad takes the old PIN, the new PIN and its confirmation now.
	 */
	void onPinRetry(CardKeyInfo keyInfo, int retriesLeft) throws CancelledException, InterruptedException;

	void onPinAttempt(CardKeyInfo keyInfo, int retriesLeft);

	void onNewPinPrompt(CardKeyInfo keyInfo);

	void onPinMismatch(CardKeyInfo keyInfo);

	void addMask();

	void deleteLast();

	void clearMask();

	void onEnter();

	/**
	 * The card accepted the new PIN.
	 */
	void onConfirm();
}
