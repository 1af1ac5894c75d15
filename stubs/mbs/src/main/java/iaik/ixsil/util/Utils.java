// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only, handing on to the JDK.
package iaik.ixsil.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;

public class Utils {

	/** Base-64 without line breaks, as ASCII bytes */
	public static byte[] base64Encode(byte[] data) {
		return Base64.getEncoder().encode(data);
	}

	/** reads the stream to its end */
	public static byte[] readFromInputStream(InputStream in) throws IOException {
		return in.readAllBytes();
	}

	public static void checkArgForNull(Object arg, String name) {
		if (arg == null) {
			throw new IllegalArgumentException("Argument " + name + " is null.");
		}
	}

	/** throws when the condition, which marks the argument as invalid, holds */
	public static void checkArgForCondition(String name, boolean invalid) {
		if (invalid) {
			throw new IllegalArgumentException("Argument " + name + " is invalid.");
		}
	}
}
