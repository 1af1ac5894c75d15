// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.schema.h005;

public class ServiceNameStringType {
	private final String value;

	public ServiceNameStringType(String value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
