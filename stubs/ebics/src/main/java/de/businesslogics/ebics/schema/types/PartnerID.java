// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.schema.types;

public class PartnerID {
	private final String value;

	public PartnerID(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
