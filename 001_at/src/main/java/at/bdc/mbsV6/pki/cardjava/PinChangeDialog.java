/*
 * Shows a borderless, non-modal window with a background image, a localized status message that
 * blinks, and a row of asterisks standing for the PIN digits typed so far. The PinChangeRequest
 * callbacks drive the display. The stage callbacks (attempt, new PIN, mismatch, retry) swap the
 * message text and empty the asterisk row, while addMask, deleteLast and clearMask grow or shrink
 * it. A Swing Timer started in the constructor toggles the message colour. Closing the window
 * stops that timer and leaves a splash message in black.
 */
package at.bdc.mbsV6.pki.cardjava;

import at.bdc.mbsV6.exceptions.CancelledException;
import at.bdc.mbsV6.locale.LocaleManager;
import at.bdc.mbsV6.pki.card.CardKeyInfo;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.Timer;

public class PinChangeDialog extends JDialog implements PinChangeRequest
{
	private ResourceBundle messages = LocaleManager.getInstance().getBundle();
	
	private Timer blinkTimer;
	private JLabel iconLabel;
	private JLabel messageLabel;
	private JLabel maskLabel;
	
	/**
	 * Ticks alternate the label between the foreground it had at construction and light gray.
	 * Because lit starts true, the first tick shows the original colour. With blinking disabled, a
	 * tick restores the original colour once, then clears lit so later ticks change nothing.
	 */
	private class BlinkListener implements ActionListener
	{
		private JLabel label;
		private Color offColor;
		private Color onColor;
		private boolean lit = true;
		private boolean blinkEnabled = true;    // set to false to freeze the display
		
		public BlinkListener(JLabel label)
		{
			this.label = label;
			onColor = label.getForeground();
			offColor = Color.LIGHT_GRAY;
		}
		
		public void actionPerformed(ActionEvent event)
		{
			if( blinkEnabled )
			{
				if( lit ) 
					label.setForeground(onColor);
				else 
					label.setForeground(offColor);
				
				lit = !lit;
			}
			else if( lit )
			{
				label.setForeground(onColor);
				lit = false;
			}

		}
	}
	
	
	
	public PinChangeDialog(JFrame frame)
	{  
		// Passing false makes the dialog non-modal, so showing it does not block and the caller
		// can keep sending callbacks while it is on screen.
		super(frame, false);
		buildLayout();
		// A null argument centres the window on the screen; the size is already known here because
		// buildLayout ends with pack().
		setLocationRelativeTo(null);
		
		addWindowListener(new WindowAdapter()
		{
			@Override
			public void windowOpened(WindowEvent event)
			{ 
			}
			
			@Override
			public void windowClosed(WindowEvent event)
			{ 
				// With DISPOSE_ON_CLOSE this runs after the window is disposed, so the blink timer
				// stops instead of repainting a closed dialog.
				onWindowClosed();
			}
		});
		
		startBlinking();
	}
	
	
	private void buildLayout()
	{
		messageLabel = new JLabel();
		maskLabel = new JLabel();
		iconLabel = new JLabel();
		
		setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
		setMinimumSize(new Dimension(350, 130));
		setResizable(false);
		// This must come before pack(), because Swing refuses to change decoration once the window
		// is displayable.
		setUndecorated(true);
		getContentPane().setLayout(new GridBagLayout());

		messageLabel.setFont(new Font("Calibri", Font.PLAIN, 24));    // NOI18N
		messageLabel.setText(messages.getString("ChangePIN_110"));
		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.insets = new Insets(20, 0, 0, 0);
		getContentPane().add(messageLabel, gridBagConstraints);

		maskLabel.setFont(new Font("Calibri", Font.PLAIN, 24));    // NOI18N
		maskLabel.setText("");
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		getContentPane().add(maskLabel, gridBagConstraints);

		// The image spans grid rows 0 to 3, so it shares cells with the message (row 1) and the
		// mask (row 2). Swing paints components added earlier on top, so both labels appear over
		// the image.
		iconLabel.setIcon(new ImageIcon(getClass().getResource("/at/bdc/mbsV6/ico/BG.png")));
		iconLabel.setMaximumSize(new Dimension(350, 150));
		iconLabel.setMinimumSize(new Dimension(350, 150));
		iconLabel.setPreferredSize(new Dimension(350, 150));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 2;
		gridBagConstraints.gridheight = 4;
		getContentPane().add(iconLabel, gridBagConstraints);

		pack();
	}
	
	/**
	 * The listener is created after the text is set and captures the label's current foreground as
	 * its "on" colour.
	 */
	protected void startBlinking()
	{
		messageLabel.setText(messages.getString("ChangePIN_110"));
		int delay = 1000;
		BlinkListener listener = new BlinkListener(messageLabel);
		blinkTimer = new Timer(delay, listener);
		// Zero initial delay makes the first tick immediate. Each later phase lasts 1000 ms,
		// giving a full on/off cycle of 2 s.
		blinkTimer.setInitialDelay(0);
		blinkTimer.start();
	}
	
	protected void onWindowClosed()
	{
		if( blinkTimer != null )
		{
			// Stopping the timer first matters, otherwise a pending tick could overwrite the black
			// foreground set below.
			blinkTimer.stop();
		}
		messageLabel.setText(messages.getString("SplashScreen_10"));
		messageLabel.setForeground(Color.BLACK);                    
		maskLabel.setText("");
	}
	
	@Override
	public void clearMask()
	{
		maskLabel.setText("");
	}

	@Override
	public void deleteLast()
	{
		String maskText = maskLabel.getText();
		// Removes one asterisk, so "**" becomes "*"; an empty mask stays empty.
		if( maskText.length() > 0 )
		{
			maskLabel.setText(maskText.substring(0, maskText.length() - 1));
		}
		else
		{
			maskLabel.setText("");
		}
	}

	@Override
	public void onEnter()
	{
	}
	
	@Override
	public void onConfirm()
	{
	}

	@Override
	public void onPinRetry(CardKeyInfo keyInfo, int retriesLeft)
			throws CancelledException, InterruptedException
	{
		// Neither the key info nor the remaining retry count is used; only the message changes and
		// the mask is emptied.
		messageLabel.setText(messages.getString("ChangePIN_140"));        	
		maskLabel.setText("");
	}

	@Override
	public void onNewPinPrompt(CardKeyInfo keyInfo)
	{
		messageLabel.setText(messages.getString("ChangePIN_120"));        	
		maskLabel.setText("");		
	}

	@Override
	public void onPinAttempt(CardKeyInfo keyInfo, int retriesLeft)
	{
		messageLabel.setText(messages.getString("ChangePIN_110"));        	
		maskLabel.setText("");		
	}
	
	@Override
	public void onPinMismatch(CardKeyInfo keyInfo)
	{
		messageLabel.setText(messages.getString("ChangePIN_130"));        	
		maskLabel.setText("");		
	}
	
	@Override
	public void addMask()
	{
		// One asterisk is added per keypress, so the display shows only how many digits were
		// entered.
		maskLabel.setText(maskLabel.getText() + "*");
	}
	
	
	public static void main(String args[])
	{
		// With a null owner, Swing attaches the dialog to a shared hidden frame.
		new PinChangeDialog(null).setVisible(true);
	}


	@Override
	public char[] requestPin(CardKeyInfo keyInfo, int retriesLeft)
			throws CancelledException, InterruptedException
	{
		return null;
	}


	@Override
	public char[] requestPin(CardKeyInfo keyInfo) throws CancelledException,
			InterruptedException
	{
		return null;
	}
}
