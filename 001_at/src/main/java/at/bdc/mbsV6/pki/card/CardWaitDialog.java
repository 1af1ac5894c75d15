/*
 * Modal dialog shown while no usable card is present. The caller sets it visible, which blocks
 * until the dialog closes, and then reads which button ended it. OK and Cancel each set their own
 * flag and dispose the window. Closing the window through its frame also counts as Cancel. The
 * reader button keeps the dialog open, runs MBSEngine.readerScan and records that the reader may
 * have changed, so the caller can fetch a new reader.
 */
package at.bdc.mbsV6.pki.card;

import at.bdc.mbsV6.MBSEngine;
import at.bdc.mbsV6.helper.Logger;
import at.bdc.mbsV6.locale.LocaleManager;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class CardWaitDialog
        extends JDialog
{
    private boolean okPressed = false;

    private boolean cancelPressed = false;

    private boolean readerChanged = false;

    private JLabel messageLabel = new JLabel("", SwingConstants.LEFT);

    protected JButton changeReaderButton, cancelButton;

    private Logger log = Logger.getInstance();

    /**
     * The title argument becomes the large centered label in the dialog body, drawn at fontSize
     * points. The window title itself comes from the resource bundle.
     */
    public CardWaitDialog(Frame parent, String title, int fontSize)
    {
        super(parent, true);
        log.log("class CardDialog: constructor: start", 2);
        ResourceBundle messages = LocaleManager.getInstance().getBundle();
        this.setTitle(messages.getString("JDlgCardEntry_10"));

        setResizable(false);
        this.toFront();

        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        JPanel panel = new JPanel(new GridBagLayout());

        JLabel label = new JLabel(title, SwingConstants.CENTER);
        Font font = new Font("Arial", Font.PLAIN, fontSize);
        label.setFont(font);
        // Layout rows: row 0 (title) and row 1 (message) span both columns, row 2 holds OK and
        // Cancel side by side with equal weight, and row 3 holds the reader button across both
        // columns.
        panel.add(label, new GridBagConstraints(0, 0, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));


        messageLabel.setFont(new Font("Arial", Font.PLAIN, 11));
        panel.add(messageLabel, new GridBagConstraints(0, 1, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

        JButton button = new JButton("OK");
        button.setPreferredSize(new Dimension(120, 28));
        button.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                okPressed = true;
                log.log("class CardDialog: Button OK pressed", 2);
                CardWaitDialog.this.dispose();
            }
        });
        panel.add(button, new GridBagConstraints(0, 2, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));


        cancelButton = new JButton(messages.getString("JDlgCardEntry_20"));
        cancelButton.setPreferredSize(new Dimension(120, 28));
        cancelButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                cancelPressed = true;
                log.log("class CardDialog: Button Cancel pressed", 2);
                CardWaitDialog.this.dispose();
            }
        });
        panel.add(cancelButton, new GridBagConstraints(1, 2, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));

        JButton readerButton = new JButton(messages.getString("JDlgCardEntry_30"));
        readerButton.setPreferredSize(new Dimension(120, 28));
        readerButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ae)
            {
                log.log("class CardDialog: Button 'Kartenleser einstellen' pressed", 2);
                // Set before the scan, so it stays true even if readerScan throws.
                readerChanged = true;

                try
                {
                    // The dialog is pushed behind other windows for the duration of the scan and
                    // brought back to the front on both the success path and the error path.
                    toBack();
                    MBSEngine.readerScan();
                    toFront();
                } catch (Exception e)
                {
                    toFront();
                    log.log("class CardDialog: Error searching for card-reader:" + e.getMessage(), 2);
                }


            }
        });
        panel.add(readerButton, new GridBagConstraints(0, 3, 2, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(10, 10, 10, 10), 0, 0));


        getContentPane().add(panel);
        pack();
        repaint();

        this.setLocationRelativeTo(null);
        // Closing the window by its frame runs this listener as well as DISPOSE_ON_CLOSE. The
        // listener records the close as Cancel, so a caller never sees the dialog closed with
        // neither flag set.
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                cancelPressed = true;
                setVisible(false);
            }
        });


    }

    public boolean isOkPressed()
    {
        return this.okPressed;
    }

    /**
     * Text of the second row, which starts empty.
     */
    public void setMessage(String message)
    {
        messageLabel.setText(message);
        messageLabel.repaint();
    }

    public boolean isCancelPressed()
    {
        return this.cancelPressed;
    }

    public boolean isReaderChanged()
    {
        return this.readerChanged;
    }

    /**
     * Clears only the OK and Cancel flags. readerChanged stays true for the life of this dialog
     * once the reader button has been used.
     */
    public void reset()
    {
        okPressed = false;
        cancelPressed = false;
    }

}
