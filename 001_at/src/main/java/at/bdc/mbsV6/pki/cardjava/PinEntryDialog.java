/*
 * Asks for a PIN through a dialog with a prompt label, a password field and confirm/cancel
 * buttons. Construction builds the layout and shows the dialog at once. When modal, the
 * constructor therefore blocks until a button closes it, and the caller reads the outcome
 * afterwards through isConfirmed, getPin or requestPin. Confirm records the entered text and sets
 * the confirmed flag. Cancel, or closing the window, leaves the flag false, so requestPin then
 * throws CancelledException.
 */
package at.bdc.mbsV6.pki.cardjava;

import at.bdc.mbsV6.exceptions.CancelledException;
import at.bdc.mbsV6.locale.LocaleManager;
import at.bdc.mbsV6.pki.card.CardKeyInfo;
import at.bdc.mbsV6.pki.card.PinInputListener;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.UIManager;

public class PinEntryDialog extends JDialog implements ActionListener, PinInputListener
{
	private javax.swing.JLabel promptLabel;
	private javax.swing.JPasswordField pinField;
    private javax.swing.JButton confirmButton;
    private javax.swing.JButton cancelButton;

    private String prompt;
    private boolean confirmed = false;
    private String pin;
    
	private ResourceBundle messages = LocaleManager.getInstance().getBundle();
    
	public static void main(String[] args)
	{
		// The dialog is modal, so this call blocks until it is closed.
		new PinEntryDialog(new JDialog(), true, "Signatur-PIN");
	}
	
    public PinEntryDialog(JDialog parent, boolean modal, String a_prompt)
    {
    	super(parent, modal);

    	initialize(a_prompt);
    }

    public PinEntryDialog(JFrame parent, boolean modal, String a_prompt)
    {
    	super(parent, modal);

    	initialize(a_prompt);
    }

    /**
     * Shared by both constructors, which differ only in the owner type.
     */
    private void initialize(String a_prompt)
    {
    	prompt = a_prompt;
    	
        // Set Swing look and feel
       try
       {
           // The look and feel is set before any component is created so that the components pick
           // it up. A failure is ignored and the current look and feel stays.
           UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
       }
       catch ( Exception e ) {}

       String proposedPIN = ""; 

       buildLayout();
    
       pack();
       // This centres the packed dialog again and replaces the location computed at the end of
       // buildLayout.
       setLocationRelativeTo(null);
       // For a modal dialog this call returns only after confirm or cancel hides it.
       setVisible(true);
    }

    
    /**
     * Places a component in cell (x, y) spanning w columns and h rows, with a 4-pixel gap on every
     * side.
     */
    private GridBagConstraints createConstraints(int x, int y, int w, int h)
    {
    	GridBagConstraints result = new GridBagConstraints();

		result.gridx = x;
		result.gridy = y;
		result.gridwidth = w;
		result.gridheight = h;
		result.insets = new Insets(4,4,4,4);
		
		return result;
    }
    
    private void buildLayout()
    {
    	setTitle(messages.getString("JDlgPinEntry_10"));
    	
		GridBagLayout layout = new GridBagLayout();
		getContentPane().setLayout(layout);

		GridBagConstraints constraints = createConstraints(0, 0, 1, 1);

		promptLabel = new javax.swing.JLabel(prompt);
    	layout.setConstraints(promptLabel, constraints);
    	getContentPane().add(promptLabel);
    	
    	
		constraints = createConstraints(1, 0, 1, 1);
    	
        // The 12 is a column count used for the preferred width; it does not limit the PIN length.
        pinField = new javax.swing.JPasswordField(12);
        layout.setConstraints(pinField, constraints);
        getContentPane().add(pinField);

        confirmButton = new javax.swing.JButton(messages.getString("JDlgPinEntry_20"));
        confirmButton.addActionListener(this);
		constraints = createConstraints(0, 1, 1, 1);
		layout.setConstraints(confirmButton, constraints);
        getContentPane().add(confirmButton);
        
        cancelButton = new javax.swing.JButton(messages.getString("JDlgPinEntry_30"));
        cancelButton.addActionListener(this);
		constraints = createConstraints(1, 1, 1, 1);
		layout.setConstraints(cancelButton, constraints);
        getContentPane().add(cancelButton);
        
		pack();
	
        // center on screen
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension objectSize = getSize();
        setLocation((screenSize.width - objectSize.width) / 2,
                    (screenSize.height - objectSize.height) / 2);
    }
	
	public void actionPerformed(ActionEvent event) 
	{
		// A button's action command defaults to its label text, so it is compared against the same
		// localized strings used to label the buttons.
		String command = event.getActionCommand();
		if(command.equals(messages.getString("JDlgPinEntry_30")))
		{
			setVisible(false);
			dispose();                	
		}
		if(command.equals(messages.getString("JDlgPinEntry_20")))
		{
			confirmed = true;
			// The password is copied out of the field before dispose(), so it stays available
			// through getPin after the dialog is gone.
			this.pin = new String(pinField.getPassword());
			setVisible(false);
			dispose();                	
		}
	}
	
	public boolean isConfirmed()
	{
		return confirmed;
	}
	
	public String getPin()
	{
		return pin;
	}
	
	private void closeDialog(java.awt.event.WindowEvent evt)
	{
		setVisible(false);
		dispose();
	}
	
	@Override
	public void deletePinChar()
	{
	}
	@Override
	public void clearPin()
	{
	}
	@Override
	public void beginPinEntry(CardKeyInfo keyInfo, int maxLen)
			throws CancelledException, InterruptedException
	{
	}
	@Override
	public void endPinEntry(CardKeyInfo keyInfo, int maxLen)
			throws CancelledException, InterruptedException
	{
	}
	@Override
	public void appendPinChar()
	{
	}
	@Override
	public char[] requestPin(CardKeyInfo keyInfo, int retriesLeft)
			throws CancelledException, InterruptedException
	{
		// Both arguments are ignored. The result depends only on how the dialog was closed
		// earlier, so this call must come after the dialog has been shown and dismissed.
		if (!confirmed)
			throw new CancelledException("PIN entry cancelled");
		return getPin().toCharArray();
	}
	
}
