/*
 * Abstract base for smart-card access, with one lazily created instance shared by all callers
 * through the static field. getInstance picks the implementation once. It creates JavaCard unless
 * the environment variable mbs.cardaccess.dll is exactly "1". In that case it requires a 32-bit
 * JVM and creates DllCard. A subclass may set the instance back to null (DllCard.release does),
 * and the next getInstance call then builds a new one.
 */
package at.bdc.mbsV6.pki.card;

import at.bdc.mbsV6.exceptions.ErrorCodes;
import at.bdc.mbsV6.exceptions.MBSException;
import at.bdc.mbsV6.helper.Logger;
import at.bdc.mbsV6.pki.cardjava.JavaCard;

import java.awt.Window;

public abstract class CardAccess
{
    public static final int MODE_READER = 8;

    public static final int MODE_CHIP = 14;

    public static final int SIGN_STATE = 48;

    public static final int READY_STATE = 49;

    public static final int ERROR_STATE = 50;

    /**
     * Shared by every subclass, and stays set until a subclass clears it.
     */
    protected static CardAccess instance = null;

    public static CardAccess getInstance() throws MBSException
    {
        Logger log = Logger.getInstance();
        log.log("class Card: getInstance: begin", 2);
        if (instance == null)
        {
            log.log("class Card: getInstance: card not initialized", 2);

            String dll_flag = System.getenv("mbs.cardaccess.dll");
            log.log("class Card: getInstance: mbs.cardaccess.dll:" + dll_flag, 2);

            // A missing variable, or any value other than "1" such as "true", falls back to
            // JavaCard.
            if (dll_flag == null || !dll_flag.equals("1"))
            {
                instance = new JavaCard();
                log.log("class Card: getInstance: after Card_Java", 2);
            }
            else
            {
                String l = System.getProperty("sun.arch.data.model");
                log.log("class Card: getInstance: architecture:" + l, 2);
                // sun.arch.data.model reports the JVM's bitness. For example "64" on a 64-bit VM
                // makes this throw before DllCard is created.
                if (!l.equals("32"))
                    throw new MBSException("class Card: getInstance: incompatible vm-architecture. Cannot load mbscsp20.dll", ErrorCodes.MBS_UNEXPECTED_ERROR);

                instance = new DllCard();
                log.log("class Card: getInstance: after Card_DLL", 2);
            }
        }

        return instance;
    }

    public static boolean isInstantiated()
    {
        if (instance == null)
            return false;

        return true;
    }

    public abstract byte[] getAuthData();

    public abstract void release();

    public abstract void login() throws MBSException;

    public abstract void logout();

    public abstract int changeToSignature() throws MBSException;

    public abstract byte[] readSignatureCertificate() throws MBSException;

    public abstract byte[] sign(Window parent, PinInputListener pil, byte[] data, int hashAlg, byte[] finger) throws MBSException;

    public abstract int getHashAlg();

    public abstract boolean isSecure();

    public abstract void changePIN() throws MBSException;
}
