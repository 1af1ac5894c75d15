package at.bdc.mbsV6.pki.card;

import at.bdc.mbsV6.exceptions.CancelledException;

public interface PinSource
{
    /**
     * May throw CancelledException or InterruptedException instead of returning a PIN.
     */
    char[] requestPin(CardKeyInfo cki, int readerId) throws CancelledException, InterruptedException;
}
