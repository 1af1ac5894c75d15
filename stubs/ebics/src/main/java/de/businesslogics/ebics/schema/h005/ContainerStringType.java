// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.schema.h005;

public class ContainerStringType {
	private final String value;

	public ContainerStringType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
