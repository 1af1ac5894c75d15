/*
 * Shows a Swing form that asks for the current PIN, a new PIN and a confirmation of it, and hands
 * those values to card code through the PinChangeRequest methods. The constructor builds, packs,
 * centres and shows the form; for a modal dialog it returns only after the dialog is hidden.
 * Pressing OK checks the three fields and, only if all pass, sets confirmed. Both requestPin
 * overloads read this stored state, so a call before a successful OK throws CancelledException.
 */
package at.bdc.mbsV6.pki.cardjava;

import at.bdc.mbsV6.exceptions.CancelledException;
import at.bdc.mbsV6.locale.LocaleManager;
import at.bdc.mbsV6.pki.card.CardKeyInfo;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.UIManager;

public class PinChangeDialog2 extends JDialog implements ActionListener,PinChangeRequest{
	private JLabel oldPinLabel;
	private JLabel newPinLabel;
	private JLabel confirmPinLabel;
	private JPasswordField oldPinField;
	private JPasswordField newPinField;
	private JPasswordField confirmPinField;
	private JButton okButton;
	private JButton cancelButton;
	/**
	 * Set only when OK passes every check; cancelling or closing the window leaves it false, which
	 * makes both requestPin overloads throw CancelledException.
	 */
	private boolean confirmed=false;
	/**
	 * Filled from the password fields each time OK is pressed, even when a later check fails; null
	 * until OK is first pressed.
	 */
	private String oldPin;
	private String newPin;
	private String confirmPin;

	/**
	 * Localised texts for every label, button and error message; the button labels also serve as
	 * the action commands that actionPerformed compares against.
	 */
	private ResourceBundle bundle=LocaleManager.getInstance().getBundle();


	/**
	 * Opens the form with a throwaway JDialog as owner, for trying it by hand.
	 */
	public static void main(String[] args) {
		new PinChangeDialog2(new JDialog(),true);
	}
    
    public PinChangeDialog2( JDialog parent, boolean modal){
        super(parent,modal);
        // When modal is true this call blocks, because setVisible(true) on a modal dialog does not
        // return until the dialog is hidden.
        showDialog();

    }

    
 
    
    private void showDialog(){
        try{
            // Set before the components are built so they take the platform look; any failure
            // keeps the current look and feel.
            UIManager.setLookAndFeel (UIManager.getSystemLookAndFeelClassName());
       
        }
        catch (Exception e) {
            //UI.setLookAndFeel failed. Ignore.
        }
        
        String proText = "";
        buildLayout();

        // Packs again and centres on the screen with setLocationRelativeTo(null) before showing.
        pack();
        setLocationRelativeTo(null);
        setVisible(true);
        
      
        
    }
    /**
     * Builds constraints for a block of w by h cells at column x and row y, with a 4-pixel margin
     * on every side; anchor, fill and weights keep their defaults.
     */
    private GridBagConstraints createConstraints(int x, int y, int w, int h)
    {
        GridBagConstraints c = new GridBagConstraints();
        c.gridx = x;
        c.gridy = y;
        c.gridwidth = w;
        c.gridheight = h;
        c.insets= new Insets(4,4,4,4);
        return c;
    }


    /**
     * Lays out a two-column grid with labels in column 0 and password fields in column 1 for rows
     * 0 to 2, and OK and Cancel side by side in row 3.
     */
    private void buildLayout()
    {
        setTitle(bundle.getString("JDlgPinEntry_10"));
        // Closing through the window frame disposes without touching confirmed, so it has the same
        // effect as Cancel.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);



        GridBagLayout gbl = new GridBagLayout();
        getContentPane().setLayout(gbl);

       
       
        GridBagConstraints c = createConstraints(0, 0, 1, 1);
        oldPinLabel = new JLabel(bundle.getString("JDlgPinChangeEntry_10"));
        gbl.setConstraints(oldPinLabel, c);
        getContentPane().add(oldPinLabel);

        
        c = createConstraints(1, 0, 1, 1);
        // 12 sets the visible width in columns, not a limit on PIN length.
        oldPinField = new JPasswordField(12);
        gbl.setConstraints(oldPinField, c);
        getContentPane().add(oldPinField);

        
        c = createConstraints(0, 1, 1, 1);
        newPinLabel =new JLabel(bundle.getString("JDlgPinChangeEntry_20")) ;
        gbl.setConstraints(newPinLabel, c);
        getContentPane().add(newPinLabel);
      
        
        c = createConstraints(1, 1, 1, 1);
        newPinField = new JPasswordField(12) ;
        gbl.setConstraints(newPinField, c);
        getContentPane().add(newPinField);

        c = createConstraints(0, 2, 1, 1);
        confirmPinLabel =new JLabel(bundle.getString("JDlgPinChangeEntry_30")) ;
        gbl.setConstraints(confirmPinLabel, c);
        getContentPane().add(confirmPinLabel);
        
        c = createConstraints(1, 2, 1, 1);
        confirmPinField = new JPasswordField(12) ;
        gbl.setConstraints(confirmPinField, c);
        getContentPane().add(confirmPinField);
        
        
        okButton = new JButton( bundle.getString("JDlgPinChangeEntry_40"));
        // The button text becomes its default action command, so the same bundle key must be used
        // here and in actionPerformed.
        okButton.addActionListener(this);
        c = createConstraints(0, 3, 1, 1);
        gbl.setConstraints(okButton, c);
        getContentPane().add(okButton );
        
        cancelButton =new JButton( bundle.getString("JDlgPinChangeEntry_50"));
        cancelButton.addActionListener(this);
        c = createConstraints(1, 3, 1, 1);
        gbl.setConstraints(cancelButton, c);
        getContentPane().add(cancelButton );
        
        
        // Gives the dialog its preferred size so the centring below can use it.
        pack();
        
        Toolkit toolKit =  Toolkit.getDefaultToolkit();
        Dimension screenDim = toolKit.getScreenSize();
        Dimension diaDim = this.getSize();
        int screenWidth = screenDim.width;
        int screenHeight = screenDim.height;
        int diaWidth = diaDim.width;
        int diaHeight = diaDim.height;
        // Example: a 1920 by 1080 screen and a 300 by 200 dialog put the top-left corner at (810,
        // 440).
        int locationX = (screenWidth - diaWidth)/2;
        int locationY = (screenHeight - diaHeight)/2;
        this.setLocation(locationX, locationY);

       

    }

   
	@Override
	public void actionPerformed(ActionEvent e){
        String command=e.getActionCommand();
        
        // Cancel hides and disposes without setting confirmed.
        if (command.equals(bundle.getString("JDlgPinChangeEntry_50"))){
        	setVisible(false);
            dispose();
        }
       
        if (command.equals(bundle.getString("JDlgPinChangeEntry_40"))){
            oldPin=new String (oldPinField.getPassword());
            newPin=new String (newPinField.getPassword());
            confirmPin=new String (confirmPinField.getPassword());
            
            // Checks run in order (old, new, confirm, then equality); the first failure shows an
            // error box and returns, leaving the form open for correction.
            if (oldPin.length()<=0){
            	JOptionPane.showMessageDialog(this,bundle.getString("JDlgPinChangeEntry_60"), bundle.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
                return;
            }
          
            if (newPin.length()<=0){
            	JOptionPane.showMessageDialog(this, bundle.getString("JDlgPinChangeEntry_70"), bundle.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            if (confirmPin.length()<=0){
            	JOptionPane.showMessageDialog(this, bundle.getString("JDlgPinChangeEntry_80"), bundle.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            
            // Only the new PIN and its confirmation are compared; the old PIN is not compared with
            // either.
            if  (!newPin.equals(confirmPin)){
            	JOptionPane.showMessageDialog(this, bundle.getString("JDlgPinChangeEntry_90"), bundle.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Set before dispose so a caller blocked on a modal dialog sees it once the
            // constructor returns.
            confirmed=true;
            setVisible(false);
            dispose();
        }
       
        
    }


	/**
	 * True only after a successful OK.
	 */
	public boolean isConfirmed() {
		return confirmed;
	}

   
    
    /**
     * Null until OK has been pressed at least once.
     */
    public String getOldPin() {
		return oldPin;
	}
    
    public String getNewPin() {
		return newPin;
	}
    

    
    /** Closes the dialog */
    private void closeDialog(WindowEvent evt) {
        setVisible (false);
        dispose ();
    }


	@Override
	public char[] requestPin(CardKeyInfo keyInfo, int remainingTries)
			throws CancelledException, InterruptedException {
		// Ignores keyInfo and remainingTries and returns the old PIN typed into this dialog, once
		// OK confirmed it.
		if (!confirmed)
			throw new CancelledException("PIN change cancelled");
		return getOldPin().toCharArray();
	}

	@Override
	public char[] requestPin(CardKeyInfo keyInfo) throws CancelledException,
			InterruptedException {
		// Ignores keyInfo and returns the new PIN typed into this dialog, once OK confirmed it.
		if (!confirmed)
			throw new CancelledException("PIN change cancelled");
		return getNewPin().toCharArray();
	}


	/**
	 * This and the following PinChangeRequest methods have empty bodies, so the form reacts to
	 * none of these notifications.
	 */
	@Override
	public void onEnter() {
		
	}


	@Override
	public void onPinMismatch(CardKeyInfo keyInfo) {
		
	}


	@Override
	public void onPinAttempt(CardKeyInfo keyInfo, int retries) {
		
	}


	@Override
	public void onNewPinPrompt(CardKeyInfo keyInfo) {
		
	}


	@Override
	public void deleteLast() {
		
	}


	@Override
	public void onConfirm() {
		
	}


	@Override
	public void addMask() {
		
	}


	@Override
	public void onPinRetry(CardKeyInfo keyInfo, int retries)
			throws CancelledException, InterruptedException {
		
	}


	@Override
	public void clearMask() {
		
	}

   
}
