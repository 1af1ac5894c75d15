// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.schema.h000;

import de.businesslogics.ebics.schema.types.ProtocolVersion;

/** The protocol versions a bank names in its HEV answer. */
public class EbicsHEVResponse {
	private final String[] versions;

	public EbicsHEVResponse(String[] versions) {
		this.versions = versions;
	}

	public ProtocolVersion getMaxVersion() {
		String max = null;
		for (String v : versions) {
			if (max == null || v.compareTo(max) > 0) {
				max = v;
			}
		}
		return ProtocolVersion.getInstance(max);
	}
}
