// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.schema.request;

public class OrderID {
	private final String value;

	public OrderID(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
