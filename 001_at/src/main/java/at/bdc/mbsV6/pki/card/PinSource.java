/*
 * Declares a callback that returns a PIN as chars, given key info and retriesLeft.
 */
package at.bdc.mbsV6.pki.card;

import at.bdc.mbsV6.exceptions.CancelledException;

public interface PinSource
{
    char[] requestPin(CardKeyInfo keyInfo, int retriesLeft) throws CancelledException, InterruptedException;
}
