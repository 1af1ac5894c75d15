package at.bdc.mbsV6.pki.cardjava;

import at.bdc.mbsV6.locale.LocaleManager;
import at.bdc.mbsV6.pki.card.CardAccess;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import vcard.VirtualCard;

/**
 * Shared by the card job tests: the virtual card on pcscd's vpcd reader (one slot, so one card at
 * a time) and the dialogs of the jobs, found through Window.getWindows() and driven on the EDT.
 */
public class CardUi
{
	public static final ResourceBundle rb = LocaleManager.getInstance().getBundle();

	/**
	 * Inserts a virtual card with PIN 123456 and waits until pcscd sees it.
	 */
	public static VirtualCard startCard(boolean rsa) throws Exception
	{
		VirtualCard card = new VirtualCard("123456", rsa, 35963);
		new Thread(card).start();
		for (int i = 0; i < 100 && new SmartCard().detectCard() != 4; i++)
			Thread.sleep(100);
		return card;
	}

	public static void stopCard(VirtualCard card) throws Exception
	{
		CardAccess.getInstance().release();
		card.close();
		// until pcscd has seen the card go
		for (int i = 0; i < 100 && new SmartCard().detectCard() != 0; i++)
			Thread.sleep(100);
	}

	public static void press(Window window, String key)
	{
		for (AbstractButton b : find(window, AbstractButton.class))
			if (b.getText().equals(rb.getString(key))) {
				SwingUtilities.invokeLater(b::doClick);
				return;
			}
		throw new AssertionError("no button " + key);
	}

	/**
	 * Waits for a message box, closes it and returns its text.
	 */
	public static String closeBox() throws Exception
	{
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				List<JOptionPane> panes = find(w, JOptionPane.class);
				if (w.isShowing() && !panes.isEmpty()) {
					JOptionPane pane = panes.get(0);
					SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
					for (int j = 0; j < 50 && w.isShowing(); j++)
						Thread.sleep(100);
					return String.valueOf(pane.getMessage());
				}
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no message box");
	}

	public static Window awaitWindow(Class<?> type) throws Exception
	{
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows())
				if (type.isInstance(w) && w.isShowing())
					return w;
			Thread.sleep(100);
		}
		throw new AssertionError("no " + type.getSimpleName());
	}

	public static <T> List<T> find(Container c, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		for (Component child : c.getComponents()) {
			if (type.isInstance(child))
				found.add(type.cast(child));
			if (child instanceof Container)
				found.addAll(find((Container) child, type));
		}
		return found;
	}
}
