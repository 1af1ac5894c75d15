/*
 * Card access through a Reader and an SCard obtained from ReaderFactory. The connection is opened
 * lazily by login, changeToSignature, readSignatureCertificate or sign whenever no card is
 * connected. initialize polls the reader and, while no card is present, shows a CardWaitDialog
 * until a card appears, the user cancels, or a changed reader cannot be obtained. Errors release
 * the reader, which also clears the shared CardAccess instance. sign runs signInit and signUpdate,
 * then finishes with signFinal on a secure reader, or with a PinDialog followed by signFinalPIN
 * otherwise.
 */
package at.bdc.mbsV6.pki.card;

import at.bdc.mbsV6.exceptions.ErrorCodes;
import at.bdc.mbsV6.exceptions.MBSException;
import at.bdc.mbsV6.helper.Logger;
import at.bdc.mbsV6.locale.LocaleManager;

import java.awt.Window;
import java.util.ResourceBundle;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class DllCard extends CardAccess
{
    private Reader reader = null;

    /**
     * Non-null only after a successful initialize. The public methods test it to decide whether to
     * initialize first.
     */
    private SCard card = null;

    private String cardId = null;

    /**
     * Taken from the card at connect time, and 0 until then.
     */
    private int hashAlg;

    /**
     * Refreshed from the reader on every polling pass in initialize, and false until the first
     * pass.
     */
    private boolean secure;

    private Logger log = Logger.getInstance();

    private ResourceBundle messages;

    public DllCard()
    {
        log.log("class Card_DLL: constructor: begin", 2);
        this.reader = null;
        this.card = null;
        this.cardId = null;
        this.messages = LocaleManager.getInstance().getBundle();
        log.log("class Card_DLL: constructor: end", 2);
    }

    /**
     * Either leaves the reader and card connected, or releases everything and throws MBSException.
     * The error is MBS_NO_TERMINAL when no reader, or no changed reader, can be obtained, and
     * MBS_CANCELED_BY_USER when the wait dialog is cancelled.
     */
    private void initialize() throws MBSException
    {
        Window parent = null;
        log.log("class Card_DLL: init: begin", 2);


        reader = ReaderFactory.getReader();

        if (reader != null)
        {
            log.log("class Card_DLL: init: found reader", 2);
            String title = messages.getString("Card_10");


            boolean stay = true;


            // Wait until a card is inserted or the user cancels
            while (stay)
            {
                log.log("class Card_DLL: init: before getStatus", 2);
                int status = reader.getStatus();
                log.log("class Card_DLL: init: after getStatus", 2);
                secure = reader.isSecure();
                log.log("class Card_DLL: init: after isSecure", 2);

                // A status above zero is taken as a card being present. Zero or a negative status
                // shows the wait dialog and then polls again.
                if (status > 0)
                {
                    log.log("class Card_DLL: init: Status > 0", 2);
                    card = reader.connect();
                    log.log("class Card_DLL: init: after connect", 2);
                    hashAlg = card.getHashAlg();
                    log.log("class Card_DLL: init: hash-alg:" + hashAlg, 2);

                    stay = false;

                }
                else
                {
                    log.log("class Card_DLL: init: no valid card found.", 0);

                    // A fresh modal dialog is created on each pass, and setVisible blocks until
                    // OK, Cancel or a window close.
                    CardWaitDialog dlg = new CardWaitDialog(null, title, 12);
                    dlg.setModal(true);
                    dlg.setVisible(true);

                    // OK without a reader change just loops to poll the same reader again. OK
                    // after using the reader button replaces the reader first.
                    if (dlg.isOkPressed())
                    {
                        if (dlg.isReaderChanged())
                        {
                            log.log("class Card_DLL: init: reader changed", 2);
                            reader = ReaderFactory.getReader();
                            log.log("class Card_DLL: init: reader changed-after getReader", 2);

                            if (reader == null)
                            {
                                log.log("class Card_DLL: init: changed reader cannot be initialized", 2);
                                release();
                                throw new MBSException("no valid card reader found", ErrorCodes.MBS_NO_TERMINAL);
                            }
                        }
                    }
                    // Closing the dialog window also sets this flag, so a close ends
                    // initialization the same way Cancel does.
                    if (dlg.isCancelPressed())
                    {
                        log.log("class Card_DLL: init: user selected cancel on insert card dialog", 2);
                        release();
                        throw new MBSException("user selected cancel on insert - card dialog", ErrorCodes.MBS_CANCELED_BY_USER);

                    }
                }
            }
        }
        else
        {
            log.log("class Card_DLL: init: no valid card - reader found", 0);
            release();
            throw new MBSException("no valid card reader found", ErrorCodes.MBS_NO_TERMINAL);
        }
    }

    @Override
    public byte[] getAuthData()
    {
        return null;
    }

    /**
     * Does nothing when no reader is held, so it can be called repeatedly. Clearing card forces
     * the next call to initialize again, and clearing the static instance makes
     * CardAccess.getInstance create a new object.
     */
    @Override
    public void release()
    {
        if (reader != null)
        {
            log.log("class Card_DLL: releaseInstance: start", 2);
            reader.disconnect();
            ReaderFactory.releaseInstance(reader);
            reader = null;
            card = null;
            instance = null;
            cardId = null;
            log.log("class Card_DLL: releaseInstance: stop", 2);
        }
    }

    /**
     * Connects only when no card is held, keeping an already connected card. Any failure leaves
     * the object released.
     */
    @Override
    public void login() throws MBSException
    {
        log.log("class Card_DLL: loginCard: Started", 2);

        try
        {
            if (this.card == null)
                initialize();
        }
        catch (MBSException me)
        {
            release();
            throw me;
        }
    }

    @Override
    public void logout()
    {
        log.log("class Card_DLL: logoutCard: Started", 2);
        this.release();
    }

    @Override
    public int changeToSignature() throws MBSException
    {
        log.log("class Card_DLL: changeToSignature: Started", 2);

        try
        {
            if (this.card == null)
                initialize();

            return card.changeToSignature();
        } catch (MBSException me)
        {
            release();
            throw me;
        }
    }

    @Override
    public byte[] readSignatureCertificate() throws MBSException
    {
        log.log("class Card_DLL: readSignatureCertificate: Started", 2);

        try
        {
            if (this.card == null)
                initialize();

            return card.readSignatureCertificate();
        } catch (MBSException me)
        {
            release();
            throw me;
        }
    }

    /**
     * On the PIN path, parent must be a JDialog, a JFrame or null, because it is cast to one of
     * those for the PinDialog. The hashAlg argument, not the field read from the card, is what
     * gets passed to signInit. If card is still null after initialization, the method returns null
     * without signing.
     */
    @Override
    public byte[] sign(Window parent, PinInputListener pil, byte[] data, int hashAlg, byte[] finger) throws MBSException
    {
        log.log("class Card_DLL: sign: start", 2);

        if (card == null)
        {
            log.log("class Card_DLL: sign: scard == null -> init", 2);
            initialize();
            log.log("class Card_DLL: sign: after init", 2);
        }

        byte[] sign = null;

        if (card != null)
        {
            log.log("class Card_DLL: sign: scard != null", 2);
            // An MBSException from this wrapper is released and rethrown inside the wrapper
            // itself, so it never reaches the catch block below.
            this.changeToSignature();
            try
            {
                log.log("class Card_DLL: sign: before signInit", 2);
                int result = card.signInit(hashAlg);

                // A non-zero result from signInit or signUpdate is thrown as an MBSException that
                // carries that result as its error code.
                if (result != 0)
                {
                    log.log("class Card_DLL: sign: cannot initialize signing, res:" + result, 0);
                    throw new MBSException("class Card_DLL: signInit: Cannot initialize signing", result);
                }
                log.log("class Card_DLL: sign: after signInit", 2);


                log.log("class Card_DLL: sign: before signUpdate", 2);
                result = card.signUpdate(data);
                log.log("class Card_DLL: sign: after signUpdate", 2);

                if (result != 0)
                {
                    log.log("class Card_DLL: sign: cannot update signing, res:" + result, 0);
                    throw new MBSException("class Card_DLL: sign: Cannot update signing", result);
                }

                // The reader is asked again here instead of using the secure field. A secure
                // reader is finalized without a PIN from this class; otherwise the PIN is
                // requested through a PinDialog.
                if (reader.isSecure())
                {
                    sign = card.signFinal();
                    log.log("class Card_DLL: sign: after signFinal", 2);
                }
                else
                {
                    // PIN-Eingabe

                    PinDialog sid;
                    // The PinDialog constructor shows the modal dialog and returns only after it
                    // closes, so isConfirmed can be checked immediately.
                    if (parent instanceof javax.swing.JDialog)
                        sid = new PinDialog((JDialog) parent, true, messages.getString("Card_55"));
                    else
                        sid = new PinDialog((JFrame) parent, true, messages.getString("Card_55"));

                    if (!sid.isConfirmed())
                    {
                        log.log("class Card_DLL: sign: user pressed cancel", 2);
                        throw new MBSException("User pressed CANCEL", ErrorCodes.MBS_CANCELED_BY_USER);
                    }


                    String pin = sid.getPin();

                    // getPin is non-null whenever isConfirmed is true, because OK sets both
                    // together. An empty entry is rejected here.
                    if ((pin.length() <= 0))
                    {
                        log.log("class Card_DLL: sign: no pin entered", 2);
                        throw new MBSException("no pin entered", ErrorCodes.MBS_NO_PIN_ENTERED);
                    }

                    byte[] pb = null;
                    try
                    {
                        // ISO-8859-1 maps each char to one byte, and characters outside that set
                        // become '?'. If encoding threw, pb would stay null.
                        pb = pin.getBytes("ISO-8859-1");
                    }
                    catch (Exception e2)
                    {
                        // ISO-8859-1 sollte bekannt sein
                    }

                    log.log("class Card_DLL: sign: before signFinalPIN", 2);
                    sign = card.signFinalPIN(pb);
                    log.log("class Card_DLL: sign: after signFinalPIN", 2);
                }
            }
            catch (MBSException me)
            {
                log.log("class Card_DLL: sign: MBSException:" + me.getMessage(), 2);
                try
                {
                    // Waits two seconds before releasing and rethrowing. An interruption of the
                    // sleep is ignored.
                    Thread.sleep(2000);
                }
                catch (Exception e)
                {
                }

                release();
                throw me;
            }
        }

        log.log("class Card_DLL: sign: stop", 2);
        return sign;
    }

    /**
     * Delegates to ReaderFactory, without using the reader or card held by this object.
     */
    @Override
    public void changePIN() throws MBSException
    {
        log.log("class Card_DLL: changePIN: start", 2);
        ReaderFactory.changePIN();
        log.log("class Card_DLL: changePIN: stop", 2);
    }

    @Override
    public int getHashAlg()
    {
        return this.hashAlg;
    }

    @Override
    public boolean isSecure()
    {
        return this.secure;
    }
}
