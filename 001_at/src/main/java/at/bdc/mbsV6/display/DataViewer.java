package at.bdc.mbsV6.display;

import at.bdc.mbsV6.locale.LocaleManager;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Modal window showing the display data (the XHTML that the transforms
 * produce) of a signature, read only.
 */
public class DataViewer extends JDialog {

	private static final long serialVersionUID = 1L;

	private JEditorPane view = new JEditorPane();

	public DataViewer(Window owner) {
		super(owner, Dialog.ModalityType.APPLICATION_MODAL);
		ResourceBundle messages = LocaleManager.getInstance().getBundle();
		setTitle(messages.getString("Viewer_70") + messages.getString("Viewer_190"));
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		view.setEditable(false);
		view.setContentType("text/html");
		getContentPane().add(new JScrollPane(view), BorderLayout.CENTER);

		JButton close = new JButton(messages.getString("Viewer_20"));
		close.setMnemonic(messages.getString("Viewer_10").charAt(0));
		close.addActionListener(e -> dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(close);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(close);
		setSize(800, 600);
		setLocationRelativeTo(owner);
	}

	/**
	 * shows the data and returns when the window is closed
	 *
	 * @param displayData XHTML text
	 */
	public void display(String displayData) {
		view.setText(displayData);
		view.setCaretPosition(0);
		setVisible(true);
	}
}
