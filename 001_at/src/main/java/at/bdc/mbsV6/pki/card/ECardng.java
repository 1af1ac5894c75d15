/*
 * Memberless SCard subclass, constructible only within its package or by subclasses.
 */
package at.bdc.mbsV6.pki.card;

public class ECardng extends SCard
{
    protected ECardng()
    {
    }
}
