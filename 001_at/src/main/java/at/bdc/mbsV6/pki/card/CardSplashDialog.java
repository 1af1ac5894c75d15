/*
 * Modal, undecorated dialog that drives a qualified signature command in two phases on a
 * background thread. When the window opens, the thread built in the constructor runs with
 * needsLoad true and calls prepareSignature. If that succeeds, the sign, view and cancel controls
 * are enabled; if it fails, the error is recorded and the dialog closes. Sign starts a new thread
 * that calls sign with this dialog as PIN listener, so typed digits show as stars while, for
 * secure readers, a status text blinks. setCommand must come before setVisible, and the caller
 * reads getState, getFailure and getResult once the blocking setVisible returns.
 */
package at.bdc.mbsV6.pki.card;

import at.bdc.mbsV6.MBSEngine;
import at.bdc.mbsV6.exceptions.CancelledException;
import at.bdc.mbsV6.exceptions.ErrorCodes;
import at.bdc.mbsV6.exceptions.MBSException;
import at.bdc.mbsV6.locale.LocaleManager;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.AffineTransform;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.LineBorder;

public class CardSplashDialog extends JDialog implements Runnable, PinInputListener {

	/**
	 * Values of state: IDLE until a phase ends, SIGNING from the sign click on and kept after a
	 * successful signature, CANCELLED from cancel, FAILED after an error in loading, viewing or
	 * signing.
	 */
	public static int STATE_SIGNING = 1;

	public static int STATE_CANCELLED = -1;

	public static int STATE_IDLE = 0;

	public static int STATE_FAILED = 2;
	
	private ResourceBundle resources;

	/**
	 * A Thread runs only once, so startSign replaces this with a new thread for the signing phase;
	 * cancel interrupts whichever thread was stored last.
	 */
	Thread workerThread = null;

	private int state = STATE_IDLE;
	/**
	 * Set only when loading or the viewer fails, just before dispose; a failed sign only changes
	 * state.
	 */
	private MBSException failure = null;
	/**
	 * Holds what command.sign returned; it stays null until a signature completes.
	 */
	private CharSequence result = null;
	/**
	 * Created only by startBlinking for secure readers, so it can still be null when stopBlinking
	 * runs.
	 */
	private Timer blinkTimer;
	/**
	 * Chooses the branch of run: true runs prepareSignature, false runs sign. setCommand sets it
	 * and startSign clears it.
	 */
	private boolean needsLoad = true;

	private StringBuffer buffer = null;

	/*
	 * 
	 * Getter functions
	 * 
	 */

	public int getState() {
		return state;
	}

	public MBSException getFailure() {
		return failure;
	}

	public CharSequence getResult() {
		return result;
	}

	public StringBuffer getBuffer() {
		return buffer;
	}

	/**
	 * Must be set through setCommand before the window opens, because onWindowOpened starts the
	 * load phase that calls it.
	 */
	private at.bdc.mbsV6.commands.QualifiedSignatureGenerator command;

	/**
	 * The second argument makes the dialog modal, so setVisible blocks the caller until one of the
	 * dispose calls closes it. The status line stays hidden and every control disabled until
	 * showLoadedState runs.
	 */
	public CardSplashDialog(JFrame parent) {
		super(parent, true);
		
		resources = LocaleManager.getInstance().getBundle();
		initComponents();

		statusLabel.setVisible(false);
		disableControls();

		// A null reference centres the dialog on the screen.
		setLocationRelativeTo(null);

		// Loading starts only once the window is showing, so the prompt and spinner are visible
		// while prepareSignature works.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent e) {
				onWindowOpened(e);
			}
		});

		// Created but not started here; onWindowOpened starts it.
		workerThread = new Thread(this);
	}

	/**
	 * Resetting needsLoad makes the next worker run prepare this command before signing can start.
	 */
	public void setCommand(at.bdc.mbsV6.commands.QualifiedSignatureGenerator command) {
		this.command = command;
		needsLoad = true;
	}

	private JLabel background;
	private JLabel cancelIcon;
	private JLabel cancelText;
	private JLabel statusLabel;
	private JLabel pinLabel;
	private JLabel signIcon;
	private JLabel signText;
	private JLabel versionLabel;
	private JLabel viewIcon;
	private JLabel viewText;
	private JLabel promptLabel;
	private JLabel loadingIcon;

	private void initComponents() {
		statusLabel = new JLabel();
		pinLabel = new JLabel();
		promptLabel = new JLabel();
		loadingIcon = new JLabel();
		// Divides out the graphics scale before painting, so the icon is drawn at its image pixel
		// size. At a 2.0 scale, scale(0.5, 0.5) brings the net factor back to 1.0. viewIcon and
		// cancelIcon repeat this.
		signIcon = new JLabel() {
			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				AffineTransform t = g2.getTransform();
				double sx = t.getScaleX();
				double sy = t.getScaleY();
				g2.scale(1 / sx, 1 / sy);
				super.paintComponent(g2);
			}
		};
		signText = new JLabel();
		viewIcon = new JLabel() {
			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				AffineTransform t = g2.getTransform();
				double sx = t.getScaleX();
				double sy = t.getScaleY();
				g2.scale(1 / sx, 1 / sy);
				super.paintComponent(g2);
			}
		};
		viewText = new JLabel();
		cancelIcon = new JLabel() {
			@Override
			protected void paintComponent(Graphics g) {
				Graphics2D g2 = (Graphics2D) g;
				AffineTransform t = g2.getTransform();
				double sx = t.getScaleX();
				double sy = t.getScaleY();
				g2.scale(1 / sx, 1 / sy);
				super.paintComponent(g2);
			}
		};
		cancelText = new JLabel();
		versionLabel = new JLabel();
		background = new JLabel();

		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		setMinimumSize(new Dimension(350, 200));
		setResizable(false);
		setUndecorated(true);
		// Five-column grid: columns 0 and 4 hold only the full-width status and background labels.
		// Columns 1 to 3 hold sign, view and cancel, with icons in row 0 and texts in row 1. Row 2
		// holds the status or prompt, and row 3 the PIN stars and the version.
		getContentPane().setLayout(new GridBagLayout());

		// Shares row 2 with promptLabel and loadingIcon; showLoadedState hides those two and shows
		// this one.
		statusLabel.setFont(new Font("Calibri", Font.PLAIN, 24)); // NOI18N
		statusLabel.setText(this.resources.getString("SplashScreen_10")); // NOI18N
		GridBagConstraints gridBagConstraints;
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 5;
		gridBagConstraints.insets = new Insets(20, 0, 0, 0);
		getContentPane().add(statusLabel, gridBagConstraints);

		promptLabel.setText(this.resources.getString("SplashScreen_20")); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 3;
		// This right inset of 135 and the left inset of 100 on loadingIcon push the prompt left
		// and the spinner right inside the same cell.
		gridBagConstraints.insets = new Insets(20, 0, 0, 135);
		getContentPane().add(promptLabel, gridBagConstraints);

		loadingIcon.setIcon(new ImageIcon(getClass().getResource("/at/bdc/mbsV6/ico/loading.gif"))); // NOI18N
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 2;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.insets = new Insets(20, 100, 0, 0);
		getContentPane().add(loadingIcon, gridBagConstraints);

		signIcon.setIcon(new ImageIcon(getClass().getResource("/at/bdc/mbsV6/ico/sign.png"))); // NOI18N
		// 218 grey (0xda) is the resting border that the exit handlers restore; hovering an
		// enabled control darkens it to 0xa2.
		signIcon.setBorder(new LineBorder(new Color(218, 218, 218), 1, true));
		signIcon.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				onSignIconClicked(evt);
			}

			@Override
			public void mouseEntered(MouseEvent evt) {
				onSignIconEntered(evt);
			}

			@Override
			public void mouseExited(MouseEvent evt) {
				onSignIconExited(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.SOUTHEAST;
		gridBagConstraints.insets = new Insets(50, 48, 0, 30);
		getContentPane().add(signIcon, gridBagConstraints);

		signText.setText(this.resources.getString("SplashScreen_30")); // NOI18N
		signText.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				onSignTextClicked(evt);
			}

			@Override
			public void mouseEntered(MouseEvent evt) {
				onSignTextEntered(evt);
			}

			@Override
			public void mouseExited(MouseEvent evt) {
				onSignTextExited(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHEAST;
		gridBagConstraints.insets = new Insets(0, 0, 0, 38);
		getContentPane().add(signText, gridBagConstraints);

		viewIcon.setBackground(new Color(222, 222, 222));
		viewIcon.setIcon(new ImageIcon(getClass().getResource("/at/bdc/mbsV6/ico/view.png"))); // NOI18N
		viewIcon.setBorder(new LineBorder(new Color(218, 218, 218), 1, true));
		viewIcon.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				onViewIconClicked(evt);
			}

			@Override
			public void mouseEntered(MouseEvent evt) {
				onViewIconEntered(evt);
			}

			@Override
			public void mouseExited(MouseEvent evt) {
				onViewIconExited(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.SOUTH;
		getContentPane().add(viewIcon, gridBagConstraints);

		viewText.setText(this.resources.getString("SplashScreen_40")); // NOI18N
		viewText.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				onViewTextClicked(evt);
			}

			@Override
			public void mouseEntered(MouseEvent evt) {
				onViewTextEntered(evt);
			}

			@Override
			public void mouseExited(MouseEvent evt) {
				onViewTextExited(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 2;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTH;
		gridBagConstraints.insets = new Insets(0, 4, 0, 0);
		getContentPane().add(viewText, gridBagConstraints);

		cancelIcon.setIcon(new ImageIcon(getClass().getResource("/at/bdc/mbsV6/ico/cancle.png"))); // NOI18N
		cancelIcon.setBorder(new LineBorder(new Color(218, 218, 218), 1, true));
		cancelIcon.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				onCancelIconClicked(evt);
			}

			@Override
			public void mouseEntered(MouseEvent evt) {
				onCancelIconEntered(evt);
			}

			@Override
			public void mouseExited(MouseEvent evt) {
				onCancelIconExited(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.anchor = GridBagConstraints.SOUTHWEST;
		gridBagConstraints.insets = new Insets(50, 30, 0, 48);
		getContentPane().add(cancelIcon, gridBagConstraints);

		cancelText.setText(this.resources.getString("SplashScreen_50")); // NOI18N
		cancelText.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent evt) {
				onCancelTextClicked(evt);
			}

			@Override
			public void mouseEntered(MouseEvent evt) {
				onCancelTextEntered(evt);
			}

			@Override
			public void mouseExited(MouseEvent evt) {
				onCancelTextExited(evt);
			}
		});
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 1;
		gridBagConstraints.anchor = GridBagConstraints.NORTHWEST;
		gridBagConstraints.insets = new Insets(0, 38, 0, 0);
		getContentPane().add(cancelText, gridBagConstraints);

		pinLabel.setFont(new Font("Calibri", Font.PLAIN, 24)); // NOI18N
		pinLabel.setText(""); //$NON-NLS-1$
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.gridwidth = 3;
		gridBagConstraints.anchor = GridBagConstraints.CENTER;
		getContentPane().add(pinLabel, gridBagConstraints);

		versionLabel.setFont(new Font("Tahoma", Font.PLAIN, 10)); // NOI18N
		versionLabel.setText(MBSEngine.getModuleVersion());
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 3;
		gridBagConstraints.gridy = 3;
		gridBagConstraints.anchor = GridBagConstraints.LINE_END;
		gridBagConstraints.insets = new Insets(0, 0, 5, 20);
		getContentPane().add(versionLabel, gridBagConstraints);

		// Added last, so it sits lowest in the Swing z-order and the other labels paint over it;
		// it spans the whole 5 by 4 grid at a fixed 350 by 220.
		background.setIcon(new ImageIcon(getClass().getResource("/at/bdc/mbsV6/ico/BG.png"))); // NOI18N
		background.setMaximumSize(new Dimension(350, 220));
		background.setMinimumSize(new Dimension(350, 220));
		background.setPreferredSize(new Dimension(350, 220));
		gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		gridBagConstraints.gridwidth = 5;
		gridBagConstraints.gridheight = 4;
		getContentPane().add(background, gridBagConstraints);

		pack();
	}

	/**
	 * Click handlers check the icon's enabled flag, which enableControls and disableControls
	 * switch together with the text's, so clicks during loading, viewing or signing do nothing.
	 */
	private void onCancelIconClicked(MouseEvent evt) {
		if (cancelIcon.isEnabled()) {
			cancel();
		}
	}

	/**
	 * Hover handlers darken the border only while the control is enabled; exit handlers always
	 * restore the resting grey, so a control disabled while hovered still returns to normal.
	 */
	private void onCancelTextEntered(MouseEvent evt) {
		if (cancelIcon.isEnabled()) {
			cancelIcon.setBorder(new LineBorder(new Color(0xa2, 0xa2, 0xa2), 1, true));
		}

	}

	private void onCancelTextExited(MouseEvent evt) {
		cancelIcon.setBorder(new LineBorder(new Color(0xda, 0xda, 0xda), 1, true));
	}

	private void onCancelIconEntered(MouseEvent evt) {
		if (cancelIcon.isEnabled()) {
			cancelIcon.setBorder(new LineBorder(new Color(0xa2, 0xa2, 0xa2), 1, true));
		}

	}

	private void onCancelIconExited(MouseEvent evt) {
		cancelIcon.setBorder(new LineBorder(new Color(0xda, 0xda, 0xda), 1, true));
	}

	private void onSignIconEntered(MouseEvent evt) {
		if (signIcon.isEnabled()) {
			signIcon.setBorder(new LineBorder(new Color(0xa2, 0xa2, 0xa2), 1, true));
		}

	}

	private void onSignIconExited(MouseEvent evt) {
		signIcon.setBorder(new LineBorder(new Color(0xda, 0xda, 0xda), 1, true));
	}

	private void onSignTextEntered(MouseEvent evt) {
		if (signIcon.isEnabled()) {
			signIcon.setBorder(new LineBorder(new Color(0xa2, 0xa2, 0xa2), 1, true));
		}
	}

	private void onSignTextExited(MouseEvent evt) {
		signIcon.setBorder(new LineBorder(new Color(0xda, 0xda, 0xda), 1, true));
	}

	private void onSignIconClicked(MouseEvent evt) {
		if (signIcon.isEnabled()) {
			startSign();
		}
	}

	private void onViewIconClicked(MouseEvent evt) {

		if (viewIcon.isEnabled()) {
			showViewer();
		}
	}

	private void onViewIconEntered(MouseEvent evt) {
		if (viewIcon.isEnabled()) {
			viewIcon.setBorder(new LineBorder(new Color(0xa2, 0xa2, 0xa2), 1, true));
		}
	}

	private void onViewIconExited(MouseEvent evt) {
		viewIcon.setBorder(new LineBorder(new Color(0xda, 0xda, 0xda), 1, true));
	}

	private void onViewTextClicked(MouseEvent evt) {
		if (viewIcon.isEnabled()) {
			showViewer();
		}
	}

	private void onViewTextEntered(MouseEvent evt) {
		if (viewIcon.isEnabled()) {
			viewIcon.setBorder(new LineBorder(new Color(0xa2, 0xa2, 0xa2), 1, true));
		}
	}

	private void onViewTextExited(MouseEvent evt) {
		viewIcon.setBorder(new LineBorder(new Color(0xda, 0xda, 0xda), 1, true));
	}

	private void onCancelTextClicked(MouseEvent evt) {
		if (cancelIcon.isEnabled()) {
			cancel();
		}
	}

	private void onSignTextClicked(MouseEvent evt) {
		if (signIcon.isEnabled()) {
			startSign();
		}
	}

	/**
	 * Shows the SplashScreen_60 text and toggles its colour every 1000 ms. The zero initial delay
	 * makes the first tick immediate, so the text spends one second in its starting colour, then
	 * one in light grey, and so on.
	 */
	protected void startBlinking() {
		if (command.isSecureReader()) {
			statusLabel.setText(this.resources.getString("SplashScreen_60")); // NOI18N
			int delay = 1000; // milliseconds
			ActionListener taskPerformer = new BlinkAction(statusLabel);
			this.blinkTimer = new Timer(delay, taskPerformer);
			blinkTimer.setInitialDelay(0);
			blinkTimer.start();
		}
	}

	/**
	 * The null check covers non-secure readers, where no timer exists. The colour is reset because
	 * the timer may stop on the grey phase, and the PIN stars are cleared.
	 */
	protected void stopBlinking() {
		if (this.blinkTimer != null) {
			this.blinkTimer.stop();
		}
		statusLabel.setText(this.resources.getString("SplashScreen_10")); // NOI18N
		statusLabel.setForeground(Color.BLACK);
		pinLabel.setText("");
	}

	/**
	 * Starts the signing phase. needsLoad false sends the new thread into sign, and the controls
	 * stay disabled until run either closes the dialog or re-enables them after an error.
	 */
	private void startSign() {
		if (signIcon.isEnabled()) {
			// ask for confirmation when the signature certificate is expired
			if (command.isCertExpired() && JOptionPane.showConfirmDialog(null, this.resources.getString("SplashScreen_70"), this.resources.getString("MsgBox_10"), JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE) == JOptionPane.NO_OPTION) {
				return;
			}
			// Execution reaches this point when the user did not answer No, or when no question
			// was asked because the certificate is valid. Closing the confirmation box also
			// lands here.
			needsLoad = false;
			state = STATE_SIGNING;
			disableControls();
			startBlinking();
			workerThread = new Thread(this);
			workerThread.start();
		}
	}

	/**
	 * state is set before dispose, so the caller released from setVisible sees STATE_CANCELLED.
	 */
	private void cancel() {
		if (cancelIcon.isEnabled()) {
			state = STATE_CANCELLED;
			workerThread.interrupt();
			dispose();
		}
	}

	/**
	 * Calls the viewer synchronously on the event thread, with controls disabled and a wait cursor
	 * shown until it returns. Any failure ends the dialog with STATE_FAILED; a throwable that is
	 * not an MBSException is wrapped as MBS_UNEXPECTED_ERROR, with its message prefixed by
	 * "Throwable:".
	 */
	private void showViewer() {
		try {
			disableControls();
			this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			command.showViewer(getOwner());
			this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			enableControls();

		} catch (MBSException e) {
			state = STATE_FAILED;
			failure = e;
			dispose();
		} catch (Throwable e) {
			state = STATE_FAILED;
			failure = new MBSException("Throwable:" + e.getMessage(), ErrorCodes.MBS_UNEXPECTED_ERROR);
			dispose();
		}
	}

	protected void showLoadedState() {
		enableControls();
		promptLabel.setVisible(false);
		loadingIcon.setVisible(false);
		statusLabel.setVisible(true);
	}

	protected void disableControls() {
		signIcon.setEnabled(false);
		viewIcon.setEnabled(false);
		cancelIcon.setEnabled(false);

		signText.setEnabled(false);
		viewText.setEnabled(false);
		cancelText.setEnabled(false);
	}

	protected void enableControls() {
		signIcon.setEnabled(true);
		viewIcon.setEnabled(true);
		cancelIcon.setEnabled(true);

		signText.setEnabled(true);
		viewText.setEnabled(true);
		cancelText.setEnabled(true);
	}

	/**
	 * needsLoad is still true here, because signing cannot start before the controls are enabled,
	 * so this thread runs the load phase.
	 */
	void onWindowOpened(WindowEvent e) {
		workerThread.start();
	}

	/**
	 * The PIN callbacks only mirror progress: pinLabel holds one star per digit entered and never
	 * the digits themselves.
	 */
	@Override
	public void clearPin() {
		pinLabel.setText("");
	}

	@Override
	public void deletePinChar() {
		// Removes one star, so "***" becomes "**"; an empty label stays empty instead of reaching
		// substring.
		String pin = pinLabel.getText();
		if (pin.length() > 0) {
			pin = pin.substring(0, pin.length() - 1);
			pinLabel.setText(pin);
		} else {
			pinLabel.setText("");
		}

	}

	@Override
	public void beginPinEntry(CardKeyInfo keyInfo, int maxLen) throws CancelledException, InterruptedException {
		pinLabel.setText("");
	}

	@Override
	public void endPinEntry(CardKeyInfo keyInfo, int maxLen) throws CancelledException, InterruptedException {
		pinLabel.setText("");
	}

	@Override
	public void appendPinChar() {
		pinLabel.setText(pinLabel.getText() + "*");
	}

	/**
	 * Supplies no PIN and returns null; it only clears the star display.
	 */
	@Override
	public char[] requestPin(CardKeyInfo keyInfo, int retriesLeft) throws CancelledException, InterruptedException {
		pinLabel.setText("");
		return null;
	}

	public static void main(String args[]) {
		CardSplashDialog dlg = new CardSplashDialog(null);
		dlg.setCommand(null);
		dlg.setVisible(true);
	}

	/**
	 * Both phases share this method. A load failure records failure and closes the dialog. A sign
	 * failure keeps the dialog open, shows the message and re-enables the controls, so the user
	 * can sign again or cancel.
	 */
	@Override
	public void run() {
		if (needsLoad) {
			try {

				command.prepareSignature();
				showLoadedState();

			} catch (MBSException e) {
				state = STATE_FAILED;
				failure = e;
				dispose();
			} catch (Throwable e) {
				state = STATE_FAILED;
				failure = new MBSException("Throwable:" + e.getMessage(), ErrorCodes.MBS_UNEXPECTED_ERROR);
				dispose();
			}
		} else {
			try {
				// On success the state stays STATE_SIGNING, as startSign set it. result keeps
				// whatever sign returned.
				result = command.sign(getOwner(), this);
				stopBlinking();
				dispose();
			} catch (MBSException e) {
				state = STATE_FAILED;
				stopBlinking();

				// needsLoad is still false, so a retry click goes straight back into sign on a new
				// thread.
				JOptionPane.showMessageDialog(null, e.getMessage(),this.resources.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
				enableControls();
			} catch (Throwable e) {
				state = STATE_FAILED;
				stopBlinking();
				JOptionPane.showMessageDialog(null, e.getMessage(),this.resources.getString("MsgBox_20"), JOptionPane.ERROR_MESSAGE);
				enableControls();
			}
		}
	}

	/**
	 * Timer action that alternates the label between its foreground colour at construction time
	 * and light grey.
	 */
	private class BlinkAction implements ActionListener {
		private javax.swing.JLabel label;
		private Color offColor;
		private Color onColor;
		/**
		 * Starts true, so the first tick paints onColor; each later tick flips it.
		 */
		private boolean lit = true;
		private boolean blinking = true;

		public BlinkAction(javax.swing.JLabel label) {
			this.label = label;
			onColor = label.getForeground();
			offColor = Color.LIGHT_GRAY;
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			if (blinking) {
				if (lit) {
					label.setForeground(onColor);
				} else {
					label.setForeground(offColor);
				}

				lit = !lit;
			} else {
				if (lit) {
					label.setForeground(onColor);
					lit = false;
				}
			}
		}
	}
}
