package at.bdc.mbsV6.helper;

import java.util.Base64;

/**
 * Base-64 encoding (without line breaks) and decoding (line breaks are skipped).
 */
public class Base64Codec {

    public static byte[] encode(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    public static byte[] decode(String data) {
        return Base64.getMimeDecoder().decode(data);
    }
}
