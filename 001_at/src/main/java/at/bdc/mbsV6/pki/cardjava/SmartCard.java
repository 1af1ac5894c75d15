package at.bdc.mbsV6.pki.cardjava;

import at.bdc.mbsV6.exceptions.ErrorCodes;
import at.bdc.mbsV6.exceptions.MBSException;
import at.bdc.mbsV6.helper.Logger;

import java.util.List;
import java.util.Locale;

import javax.smartcardio.Card;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.TerminalFactory;

/**
 * Finds a signature card in the PC/SC readers (javax.smartcardio). A card is supported when it
 * selects the signature application SmartCardSession.SIG_AID.
 */
public class SmartCard
{
	private Logger logger = Logger.getInstance();
	private CardTerminal terminal;

	/**
	 * @return 0 no card yet, 1 PC/SC not available, 2 no reader, 3 no supported card, 4 a
	 *         supported card (connect uses its reader)
	 */
	public int detectCard()
	{
		List<CardTerminal> readers;
		try {
			// A new factory on each call, so a PC/SC service started later is found.
			readers = TerminalFactory.getInstance("PC/SC", null).terminals().list();
		} catch (Exception e) {
			// No PC/SC library or no running service.
			logger.log("class SmartCard: detectCard: PC/SC: " + e.getMessage(), 0);
			return 1;
		}
		if (readers.isEmpty())
			return 2;
		int result = 0;
		for (CardTerminal reader : readers) {
			try {
				if (!reader.isCardPresent())
					continue;
				Card card = reader.connect("*");
				boolean supported = SmartCardSession.selectApplication(card.getBasicChannel()) != null;
				card.disconnect(false);
				if (supported) {
					terminal = reader;
					return 4;
				}
				result = 3;
			} catch (Exception e) {
				// A card that cannot be reached (mute, removed meanwhile) is no supported card.
				logger.log("class SmartCard: detectCard: " + reader.getName() + ": " + e.getMessage(), 0);
				result = 3;
			}
		}
		return result;
	}

	/**
	 * Opens a session on the card found by detectCard.
	 */
	public SmartCardSession connect(Locale locale)
		throws MBSException
	{
		try {
			return new SmartCardSession(terminal.connect("*"), locale);
		} catch (Exception e) {
			logger.log("class SmartCard: connect: " + e.getMessage(), 0);
			throw new MBSException("cannot connect card: " + e.getMessage(), ErrorCodes.MBS_UNEXPECTED_ERROR);
		}
	}
}
