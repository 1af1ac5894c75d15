// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.util;

import java.util.Base64;

public final class Base64Util {

	private Base64Util() {
	}

	public static String encode(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}
}
