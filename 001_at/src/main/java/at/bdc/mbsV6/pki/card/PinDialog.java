/*
 * PIN entry dialog that, when created modal, blocks inside its constructor. initialize builds a
 * two-by-two grid of prompt, password field, OK and Cancel, then shows the window. OK copies the
 * field into pin and sets confirmed before disposing the window. Cancel disposes it and leaves
 * confirmed false. Callers therefore read isConfirmed and getPin right after construction.
 */
package at.bdc.mbsV6.pki.card;

import at.bdc.mbsV6.locale.LocaleManager;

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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.UIManager;

public class PinDialog
        extends JDialog
        implements ActionListener
{
    private javax.swing.JLabel pinLabel;

    private javax.swing.JPasswordField pinField;

    private javax.swing.JButton okButton;

    private javax.swing.JButton cancelButton;

    private String prompt;

    private boolean confirmed = false;

    private String pin;

    private ResourceBundle messages;

    public static void main(String args[])
    {
        PinDialog sid = new PinDialog(new JDialog(), true, "Signatur-PIN");
    }

    public PinDialog(javax.swing.JDialog parent, boolean modal, String prompt)
    {
        super(parent, modal);
        messages = LocaleManager.getInstance().getBundle();
        initialize(prompt);
    }

    public PinDialog(javax.swing.JFrame parent, boolean modal, String prompt)
    {
        super(parent, modal);
        messages = LocaleManager.getInstance().getBundle();
        initialize(prompt);
    }

    /**
     * Sets the system look and feel for the whole application before any component of this dialog
     * is created, and a failure keeps the current look and feel. Showing the window as the last
     * step is what blocks a modal caller until OK, Cancel or a close.
     */
    private void initialize(String prompt)
    {
        this.prompt = prompt;

        // We set the look and feel to system default
        try
        {
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception e)
        {
        }
        String javaversion = "";

        buildLayout();
        pack();

        this.setLocationRelativeTo(null);
        this.setVisible(true);
    }

    /**
     * Places a component at column pX, row pY, spanning w by h cells, with a 4-pixel gap on each
     * side. All other fields stay at their GridBagConstraints defaults.
     */
    private GridBagConstraints createConstraints(int pX, int pY, int w, int h)
    {
        GridBagConstraints gbC = new GridBagConstraints();

        gbC.gridx = pX;
        gbC.gridy = pY;

        gbC.gridwidth = w;
        gbC.gridheight = h;

        gbC.insets = new Insets(4, 4, 4, 4);
        return gbC;
    }

   private void buildLayout()
    {

          this.setTitle(messages.getString("JDlgPinEntry_10"));

        GridBagLayout gbL = new GridBagLayout();
        this.getContentPane().setLayout(gbL);
        GridBagConstraints gbC = createConstraints(0, 0, 1, 1);
        pinLabel = new JLabel(prompt);
        gbL.setConstraints(pinLabel, gbC);
        this.getContentPane().add(pinLabel);
        gbC = createConstraints(1, 0, 1, 1);
        // Twelve columns wide, with the typed characters masked.
        pinField = new JPasswordField(12);

        gbL.setConstraints(pinField, gbC);

        this.getContentPane().add(pinField);

        okButton = new JButton(
                messages.getString("JDlgPinEntry_20"));

        okButton.addActionListener(this);
        gbC = createConstraints(0, 1, 1, 1);
        gbL.setConstraints(okButton, gbC);
        this.getContentPane().add(okButton);
        cancelButton = new JButton(
                messages.getString("JDlgPinEntry_30"));

        cancelButton.addActionListener(this);
        gbC = createConstraints(1, 1, 1, 1);
        gbL.setConstraints(cancelButton, gbC);
        this.getContentPane().add(cancelButton);
        pack();

        // Centers the packed dialog on the screen. For example, a 1920x1080 screen and a 200x80
        // dialog give location 860, 500.
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screenSize = toolkit.getScreenSize();
        Dimension frameSize = this.getSize();
        this.setLocation((screenSize.width - frameSize.width) / 2,
                (screenSize.height - frameSize.height) / 2);

    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        String command = e.getActionCommand();
        if (command.equals(
                messages.getString("JDlgPinEntry_30")))
        {
            setVisible(false);
            dispose();
        }
        if (command.equals(
                messages.getString("JDlgPinEntry_20")))
        {
            confirmed = true;

            // getPassword returns the masked text as a char array, which is turned into a String
            // here.
            pin = new String(pinField.getPassword());
            setVisible(false);
            dispose();

        }
    }

    /**
     * False after Cancel or after closing the window, and true only after OK.
     */
    public boolean isConfirmed()
    {
        return confirmed;
    }

    public String getPin()
    {
        return pin;
    }

    private void onWindowClosing(WindowEvent e)
    {
        setVisible(false);
        dispose();
    }
}
