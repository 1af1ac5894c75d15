// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.util;

import java.util.HexFormat;

public final class HexTool {

	private HexTool() {
	}

	/** Upper-case hex digits. */
	public static String toHex(byte[] data) {
		return HexFormat.of().withUpperCase().formatHex(data);
	}

	public static byte[] fromHex(String hex) {
		return HexFormat.of().parseHex(hex);
	}
}
