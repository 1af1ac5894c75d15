/*
 * Connects to a smart card through a SmartCardSession and exposes it through the CardAccess API
 * for login, certificate reading, signing and PIN change. Nothing is connected until needed: each
 * operation checks whether the session is null and, if so, calls initCard. initCard loops on card
 * detection, showing a wait dialog until a card is inserted or the user cancels. It then caches
 * the reader-secure flag, hash algorithm and card number. Card exceptions are turned into
 * MBSException codes, and the failure paths call release so the next call starts again from
 * detection.
 */
package at.bdc.mbsV6.pki.cardjava;

import at.bdc.mbsV6.exceptions.CancelledException;
import at.bdc.mbsV6.exceptions.InvalidPINException;
import at.bdc.mbsV6.exceptions.LockedException;
import at.bdc.mbsV6.exceptions.ErrorCodes;
import at.bdc.mbsV6.exceptions.MBSException;
import at.bdc.mbsV6.exceptions.NotActivatedException;
import at.bdc.mbsV6.exceptions.PINConfirmationException;
import at.bdc.mbsV6.exceptions.PINFormatException;
import at.bdc.mbsV6.exceptions.PINOperationAbortedException;
import at.bdc.mbsV6.exceptions.TimeoutException;
import at.bdc.mbsV6.helper.Logger;
import at.bdc.mbsV6.locale.LocaleManager;
import at.bdc.mbsV6.pki.card.CardAccess;
import at.bdc.mbsV6.pki.card.CardWaitDialog;
import at.bdc.mbsV6.pki.card.PinInputListener;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class JavaCard
	extends CardAccess
{
	/**
	 * Null means not connected. login, sign, readSignatureCertificate and changePIN connect on
	 * demand; release sets it back to null.
	 */
	private SmartCardSession smartCard = null;
	private int hashAlg;
    /**
     * readerSecure, hashAlg and cardNumber are set only by a successful connect in initCard, and
     * release does not clear them, so they keep their last values after disconnecting.
     */
    private boolean readerSecure;
    private byte cardNumber[];
	
    private Logger logger;
	private ResourceBundle bundle;
	private LocaleManager localeManager;
	
	public JavaCard()
	{
		logger = Logger.getInstance();
		logger.log("class Card_Java: constructor: begin",2);
        smartCard = null;
        localeManager = LocaleManager.getInstance();
		bundle = localeManager.getBundle();
		logger.log("class Card_Java: constructor: end",2);
	}

	// -------- helper --------
	
	private void initCard()
		throws MBSException
	{
		int result;
        SmartCard smartCardAccess;
		
		logger.log("class Card_Java: init: begin",2);
		String title = bundle.getString("Card_10");
		// Only result 0 with no cancel repeats the loop. Results 1, 2 and 3 throw, 4 connects and
		// exits, and any other value exits without connecting. Example: detection returns 0, the
		// user inserts a card and closes the dialog, then the next pass returns 4 and connects.
		do {
			boolean cont = false;
            // A new SmartCard is made on each pass so detection is run afresh after the wait
            // dialog.
            smartCardAccess = new SmartCard();
			result = smartCardAccess.detectCard();
			logger.log("class Card_Java: init: result:" + result,2); 
			if (result==2)
			{
				logger.log("class Card_Java: init: no valid card - reader found",0);
				release();
				throw new MBSException("no valid card reader found", ErrorCodes.MBS_NO_TERMINAL);
			}
			if (result==1)
			{
				logger.log("class Card_Java: init: PC/SC not supported",0);
				release();
				throw new MBSException("PC/SC not supported", ErrorCodes.MBS_NO_TERMINAL);
			}
			if (result==3)
			{
				logger.log("class Card_Java: init: no supported card found",0);
				release();
				throw new MBSException("no supported card found", ErrorCodes.MBS_INVALID_CARD);
			}
			if (result==0)
			{
				logger.log("class Card_Java: init: no valid card found.",0);
				// No owner window is given; the modal flag makes setVisible block until the dialog
				// closes, so isCancelPressed is read afterwards.
				CardWaitDialog waitDialog = new CardWaitDialog(null, title, 14);
				waitDialog.setModal(true);
				waitDialog.setVisible(true);
				if (waitDialog.isCancelPressed()) {
					logger.log("class Card_Java: init: user selected cancel on insert card dialog",2);
					release();
					// MBS_CANCELED_BY_USER is the code used for every user cancel in this class.
					throw new MBSException("user selected cancel on insert - card dialog", ErrorCodes.MBS_CANCELED_BY_USER);
				}
				// card inserted, check again
				cont = true;
			}
			if (result ==4)
			{
				logger.log("class Card_Java: init: Supported Card",2);
				// The session is opened with the current locale.
				smartCard = smartCardAccess.connect(localeManager.getLocale());
                logger.log("class Card_Java: init: scard instance",2);
                readerSecure = smartCard.readerIsSecure();
                logger.log("class Card_Java: init: reader-isSecure:" + readerSecure,2);
                hashAlg = smartCard.getHashAlg();
                logger.log("class Card_Java: init: hashAlg:" + hashAlg,2);
                // This card number is what getAuthData returns and what sign compares authData
                // against.
                cardNumber = smartCard.getCardNumber();
			}
			// cont is false for every result except 0 without cancel, so those cases leave the
			// loop here.
			if (!cont) break;			
		} while (true);
	}

	@Override
	public byte[] getAuthData() {
        // Null until the first successful connect; after release it still returns the last card's
        // number.
        return cardNumber;
    }

	@Override
	public void release() {
		// The null check means extra calls do nothing, so release can be called freely on error
		// paths.
		if (smartCard != null) {
			logger.log("class Card_Java: releaseInstance: start",2);
			smartCard.disconnect(false);
			smartCard = null;
			// The inherited instance field is cleared together with the session.
			instance = null;
			logger.log("class Card_Java: releaseInstance: stop",2);
		}
	}
	
	// -------- API implementation --------
	@Override
	public void login()
		throws MBSException
	{
		logger.log("class Card_Java: loginCard: Started",2);
		// Only connects the card; no PIN is asked here.
		try {
	        if (smartCard == null)
	        	initCard();
		} catch (MBSException e) {
			// Releasing before rethrowing leaves the object unconnected, so the next call runs
			// detection again.
			release();
			throw e;
		}
	}
 
	@Override
	public void logout()
	{
		logger.log("class Card_Java: logoutCard: Started",2);
		release();
	}
	
	@Override
	public int changeToSignature()
		throws MBSException
	{
		// Always returns 0 and does not touch the card.
		return 0;
	}

	@Override
	public byte[] readSignatureCertificate()
		throws MBSException
	{
		logger.log("class Card_Java: readSignatureCertificate: Started",2);
		try {
	        if (smartCard == null)
	        	initCard();
			return(smartCard.getCertificate(null,null));
		} catch (MBSException e) {
			release();
			throw e;
		} catch (NotActivatedException e) {
			release();
    		throw new MBSException("NotActivatedException:" + e.getMessage(), ErrorCodes.MBS_FILE_NOT_FOUND);
		} catch (Exception e) {
			release();
    		throw new MBSException("Unexpected exception:" + e.getMessage(), ErrorCodes.MBS_UNEXPECTED_ERROR);
    	}
	}

	/**
	 * Requires a connected smartCard; the caller makes sure of that. This method does not release,
	 * because sign's catch block does.
	 */
	private byte[] createSignature(byte[] data, PinInputListener pinInput)
		throws MBSException
	{
		byte ret[] = null;
		try {
			ret = smartCard.createSignature(new ByteArrayInputStream(data),null,pinInput,"");
		} catch (PINOperationAbortedException e) {
    		throw new MBSException("PINOperationAbortedException:" + e.getMessage(), ErrorCodes.MBS_PIN_TIMEOUT);
    	} catch (TimeoutException e) {
    		throw new MBSException("TimeoutException:" + e.getMessage(), ErrorCodes.MBS_PIN_TIMEOUT);
    	} catch (CancelledException e) {
    		throw new MBSException("CancelledException:" + e.getMessage(), ErrorCodes.MBS_CANCELED_BY_USER);
    	} catch (LockedException e) {
    		throw new MBSException("LockedException:" + e.getMessage(), ErrorCodes.MBS_PIN_BLOCKED);
    	} catch (InvalidPINException e) {
    		// The remaining retry count is ORed into the code. For example, 2 retries left gives
    		// MBS_PIN_ERROR_MASK | 2.
    		throw new MBSException("InvalidPINException:" + e.getMessage(), ErrorCodes.MBS_PIN_ERROR_MASK | e.getRetries());
    	} catch (NotActivatedException e) {
    		throw new MBSException("NotActivatedException:" + e.getMessage(), ErrorCodes.MBS_PIN_NOT_ACTIVATED);
    	} catch (Exception e) {
    		throw new MBSException("Unexpected exception:" + e.getMessage(), ErrorCodes.MBS_UNEXPECTED_ERROR);
    	}
		return(ret);
	}
	
	@Override
	public byte[] sign(Window parent, PinInputListener pinListener, byte[] data, int hashAlg, byte authData[])
		throws MBSException
	{
		logger.log("class Card_Java: sign: start",2);
        // authData is checked only when this call had to connect. If a session already exists,
        // authData is ignored. A mismatch, including a connected card with no number while
        // authData is given, releases and reports MBS_USER_CHANGED_CARD.
        if (smartCard == null) {
			logger.log("class Card_Java: sign: scard == null -> init",2);
        	initCard();
			if (authData!=null) {
				logger.log("class Card_Java: sign: cardNr specified",2);
				if (!Arrays.equals(authData, cardNumber)) {
					logger.log("class Card_Java: sign: cardNr does not match",2);
					release();
					throw new MBSException("User changed card", ErrorCodes.MBS_USER_CHANGED_CARD);
				}
			}
			logger.log("class Card_Java: sign: after init",2);
        }
		byte[] result = null;
		// smartCard can still be null here if detection returned an unhandled value; then null is
		// returned without signing.
		if (smartCard != null) {
			logger.log("class Card_Java: sign: scard != null",2);
			try {
				// With a secure reader the PIN is entered through the given listener. Otherwise a
				// PinEntryDialog collects it and is itself passed as the listener.
				if (readerSecure) {
					logger.log("class Card_Java: sign: isSecure",2);
					result = createSignature(data, pinListener);
					logger.log("class Card_Java: sign: after createSignature",2); 
				} else {
					logger.log("class Card_Java: sign: isSecure=false",2);
					PinEntryDialog pinDialog;
					// Any parent that is not a JDialog is cast to JFrame.
					if(parent instanceof JDialog){
						pinDialog = new PinEntryDialog((JDialog)parent, true, bundle.getString("Card_55"));
					} else {
						pinDialog = new PinEntryDialog((JFrame)parent, true, bundle.getString("Card_55"));
					}
					if (!pinDialog.isConfirmed())
					{
						logger.log("class Card_Java: sign: user pressed cancel",2);
						// This is thrown inside the try, so the catch below still pauses and
						// releases.
						throw new MBSException("User pressed CANCEL", ErrorCodes.MBS_CANCELED_BY_USER);
					}
					result = createSignature(data, pinDialog);
					logger.log("class Card_Java: sign: after createSignature",2);
				}
			} catch (MBSException e) {
				logger.log("class Card_Java: sign: MBSException:" + e.getMessage(),2);
        		try {
        			// Waits two seconds before disconnecting; an interrupted sleep is ignored and
        			// release still runs.
        			Thread.sleep(2000L);
        		} catch (Exception ex) {}
        		release();
				throw e;
			}
		}
		logger.log("class Card_Java: sign: stop",2);
		return(result);
	}

	/**
	 * Returns the hash algorithm reported by the card.
	 */
	@Override
	public int getHashAlg() {
		return(hashAlg);
	}

	@Override
	public boolean isSecure() {
		return(readerSecure);
	}

	/**
	 * The request object is the dialog that collected the PINs. The mapping differs from signing:
	 * PINOperationAbortedException becomes MBS_INVALID_PIN here, not MBS_PIN_TIMEOUT.
	 */
	private void applyPinChange(PinChangeRequest pcr)
		throws MBSException
	{
		try {
			smartCard.changePIN(pcr);
		} catch (PINOperationAbortedException e) {
    		throw new MBSException("PINOperationAbortedException:" + e.getMessage(), ErrorCodes.MBS_INVALID_PIN);
        } catch (TimeoutException e) {
    		throw new MBSException("TimeoutException:" + e.getMessage(), ErrorCodes.MBS_PIN_TIMEOUT);
        } catch (PINFormatException e) {
    		throw new MBSException("PINFormatException:" + e.getMessage(), ErrorCodes.MBS_INVALID_PIN);
        } catch (PINConfirmationException e) {
    		throw new MBSException("PINConfirmationException:" + e.getMessage(), ErrorCodes.MBS_PIN_NOT_IDENTICAL);
        } catch (CancelledException e) {
    		throw new MBSException("CancelledException:" + e.getMessage(), ErrorCodes.MBS_CANCELED_BY_USER);
        } catch (LockedException e) {
    		throw new MBSException("LockedException:" + e.getMessage(), ErrorCodes.MBS_PIN_BLOCKED);
        } catch (InvalidPINException e) {
    		throw new MBSException("InvalidPINException:" + e.getMessage(), ErrorCodes.MBS_PIN_ERROR_MASK | e.getRetries());
        } catch (NotActivatedException e) {
    		throw new MBSException("NotActivatedException:" + e.getMessage(), ErrorCodes.MBS_PIN_NOT_ACTIVATED);
        } catch (Exception e) {
    		throw new MBSException("Unexpected exception:" + e.getMessage(), ErrorCodes.MBS_UNEXPECTED_ERROR);
    	}
	}
	
	@Override
	public void changePIN()
		throws MBSException
	{
		logger.log("class Card_Java: changePIN: start",2);
		PinChangeDialog pinChangeDialog = null;
        if (smartCard == null) {
			logger.log("class Card_Java: changePIN: scard == null -> init",2);
        	initCard();
			logger.log("class Card_Java: changePIN: after init",2);
        }
	    if (smartCard != null) {
			logger.log("class Card_Java: changePIN: scard != null",2);
			try {
				// On a secure reader the PinChangeDialog is shown with no owner and then passed on
				// as the request; it has no cancel check here. On a non-secure reader the
				// PinChangeDialog2 must be confirmed first.
				if (readerSecure) {
					logger.log("class Card_Java: changePIN: isSecure",2);
					pinChangeDialog = new PinChangeDialog(null);
					pinChangeDialog.setVisible(true);
					applyPinChange(pinChangeDialog);
					logger.log("class Card_Java: changePIN: after createSignature",2); 
				} else {
					logger.log("class Card_Java: changePIN: isSecure=false",2);
					PinChangeDialog2 pinChangeDialog2 = new PinChangeDialog2(null,true);
					if (!pinChangeDialog2.isConfirmed())
					{
						logger.log("class Card_Java: changePIN: user pressed cancel",2);
						throw new MBSException("User pressed CANCEL", ErrorCodes.MBS_CANCELED_BY_USER);
					}
					applyPinChange(pinChangeDialog2);
					logger.log("class Card_Java: changePIN: after createSignature",2);
				}
			} catch (MBSException e) {
				logger.log("class Card_Java: changePIN: MBSException:" + e.getMessage(),2);
        		// Unlike sign, the session is released at once, with no pause.
        		release();
				throw e;
			} finally {
				// Runs on success and on failure; only the dialog from the secure-reader path is
				// disposed here.
				if (pinChangeDialog != null) {
					pinChangeDialog.dispose();
				}
			}
		}
		logger.log("class Card_Java: changePIN: stop",2);
	}
	
}
