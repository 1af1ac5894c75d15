/*
 * Memberless SCard subclass, constructible only within its package or by subclasses.
 */
package at.bdc.mbsV6.pki.card;

public class ECardG4 extends SCard
{
    protected ECardG4()
    {
    }
}
