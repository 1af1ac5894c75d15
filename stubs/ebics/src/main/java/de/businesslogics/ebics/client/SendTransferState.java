// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.client;

import de.businesslogics.ebics.schema.request.OrderID;

/** An upload under way; the stand-in bank takes each upload in one piece. */
public class SendTransferState {
	private final OrderID orderID;

	SendTransferState(OrderID orderID) {
		this.orderID = orderID;
	}

	public OrderID getOrderID() {
		return orderID;
	}
}
