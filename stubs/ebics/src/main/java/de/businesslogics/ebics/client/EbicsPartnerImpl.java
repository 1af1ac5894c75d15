// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.client;

public class EbicsPartnerImpl implements EbicsPartner {
	private final EbicsBankImpl bank;
	private final String partnerId;
	private int nextOrderId;

	public EbicsPartnerImpl(EbicsBankImpl bank, String partnerId) {
		this.bank = bank;
		this.partnerId = partnerId;
	}

	/** Kept for protocol versions where the client numbers its orders; with H005 the bank gives the order ids. */
	public void setNextOrderId(int nextOrderId) {
		this.nextOrderId = nextOrderId;
	}

	@Override
	public EbicsBankImpl getBank() {
		return bank;
	}

	@Override
	public String getPartnerID() {
		return partnerId;
	}
}
