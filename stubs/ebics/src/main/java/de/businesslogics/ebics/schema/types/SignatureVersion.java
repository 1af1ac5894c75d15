// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.schema.types;

public final class SignatureVersion {
	public static final SignatureVersion A006 = new SignatureVersion("A006");

	private final String name;

	private SignatureVersion(String name) {
		this.name = name;
	}

	public static SignatureVersion getInstance(String name) {
		return A006.name.equals(name) ? A006 : new SignatureVersion(name);
	}

	@Override
	public String toString() {
		return name;
	}
}
