// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.schema.types;

public final class ProtocolVersion {
	public static final ProtocolVersion H005 = new ProtocolVersion("H005");

	private final String name;

	private ProtocolVersion(String name) {
		this.name = name;
	}

	public static ProtocolVersion getInstance(String name) {
		return H005.name.equals(name) ? H005 : new ProtocolVersion(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
