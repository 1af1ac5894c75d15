// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.schema.orders;

/** The HVZ order data as the bank sent it: the orders awaiting signatures. */
public class HVZResponseOrderData {
	private final String orderData;

	public HVZResponseOrderData(String orderData) {
		this.orderData = orderData;
	}

	@Override
	public String toString() {
		return orderData;
	}
}
