// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.schema.h005;

public class ContainerFlagType {
	private final ContainerStringType container;

	public ContainerFlagType(ContainerStringType container) {
		this.container = container;
	}

	@Override
	public String toString() {
		return container.toString();
	}
}
