/*
 * Drives MBSEngine.changePIN against a virtual card and checks which outcome text it reports.
 * changePIN runs on its own thread while the test thread answers its dialogs. Each test gets a new
 * card from startCard(false) and stops it afterwards, so retry counts never carry over from one
 * test to the next. The calls go in a fixed order: start, then the dialog steps, then finish,
 * which reads the last message box and joins the engine thread.
 */
package at.bdc.mbsV6.pki.cardjava;

import static at.bdc.mbsV6.pki.cardjava.CardUi.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import at.bdc.mbsV6.MBSEngine;
import at.bdc.mbsV6.pki.card.CardWaitDialog;

import java.awt.Window;
import java.util.List;

import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import vcard.VirtualCard;

/**
 * MBSEngine.changePIN with the virtual card on pcscd's vpcd reader, its dialogs driven from here.
 * Needs pcscd with vsmartcard-vpcd and an X display.
 */
public class ChangePinTest
{
	private VirtualCard card;
	private Thread engine;

	@BeforeEach
	void insertCard() throws Exception
	{
		card = startCard(false);
	}

	@AfterEach
	void removeCard() throws Exception
	{
		stopCard(card);
	}

	@Test
	void changesPinAndNewPinVerifies() throws Exception
	{
		// The second change uses the first change's new PIN as its old PIN, so it only succeeds if
		// the first change reached the card.
		assertEquals(rb.getString("ChangePIN_10"), change("123456", "654321", "654321"));
		assertEquals(rb.getString("ChangePIN_10"), change("654321", "111111", "111111"));
	}

	@Test
	void refusesDifferingShortOrCancelledNewPin() throws Exception
	{
		start();
		// The confirmation differs from the new PIN; closing the message box brings back
		// PinChangeDialog2, and its other button ends the call with ChangePIN_90.
		enter("123456", "654321", "654322", "JDlgPinChangeEntry_40");
		assertEquals(rb.getString("JDlgPinChangeEntry_90"), closeBox());
		press(awaitWindow(PinChangeDialog2.class), "JDlgPinChangeEntry_50");
		assertEquals(rb.getString("ChangePIN_90"), finish());

		// A five-digit new PIN is refused with ChangePIN_80.
		assertEquals(rb.getString("ChangePIN_80"), change("123456", "12345", "12345"));
		// neither attempt touched the PIN
		assertEquals(rb.getString("ChangePIN_10"), change("123456", "654321", "654321"));
	}

	@Test
	void wrongOldPinCountsDownAndBlocks() throws Exception
	{
		// The retry counter on the card goes 2, then 1, then blocked (ChangePIN_50); after that
		// even the correct PIN gets ChangePIN_30.
		assertEquals(rb.getString("ChangePIN_60") + 2 + rb.getString("ChangePIN_70"), change("000000", "654321", "654321"));
		assertEquals(rb.getString("ChangePIN_60") + 1 + rb.getString("ChangePIN_70"), change("000000", "654321", "654321"));
		assertEquals(rb.getString("ChangePIN_50"), change("000000", "654321", "654321"));
		assertEquals(rb.getString("ChangePIN_30"), change("123456", "654321", "654321"));
	}

	@Test
	void noCardShowsInsertDialogUntilCancel() throws Exception
	{
		// The card is stopped before changePIN starts, so the first window to appear is the
		// CardWaitDialog.
		removeCard();
		start();
		Window wait = awaitWindow(CardWaitDialog.class);
		press(wait, "JDlgCardEntry_20");
		assertEquals(rb.getString("ChangePIN_90"), finish());
	}

	private String change(String oldPin, String newPin, String confirmPin) throws Exception
	{
		start();
		enter(oldPin, newPin, confirmPin, "JDlgPinChangeEntry_40");
		return finish();
	}

	private void start()
	{
		// changePIN runs off the test thread so the test can work the dialogs it opens while the
		// call is still in progress.
		engine = new Thread(MBSEngine::changePIN);
		engine.start();
	}

	/**
	 * Closes the outcome box of changePIN and returns its text.
	 */
	private String finish() throws Exception
	{
		String message = closeBox();
		// Waits at most 10 s; if the engine is still running, for example on an unanswered dialog,
		// the next line fails the test.
		engine.join(10000);
		assertFalse(engine.isAlive());
		return message;
	}

	private void enter(String oldPin, String newPin, String confirmPin, String button) throws Exception
	{
		Window dialog = awaitWindow(PinChangeDialog2.class);
		// The first three password fields found are taken as old, new and confirm PIN, in that
		// order.
		List<JPasswordField> fields = find(dialog, JPasswordField.class);
		String[] pins = { oldPin, newPin, confirmPin };
		// The fields are set on the Swing event thread, and invokeAndWait makes sure they are
		// filled before the button is pressed.
		SwingUtilities.invokeAndWait(() -> {
			for (int i = 0; i < 3; i++)
				fields.get(i).setText(pins[i]);
		});
		press(dialog, button);
	}
}
