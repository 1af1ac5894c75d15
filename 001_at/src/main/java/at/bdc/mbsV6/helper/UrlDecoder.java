package at.bdc.mbsV6.helper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * decodes the %xx escapes of a path taken from a URL
 */
public class UrlDecoder {

    public String decode(String s, String enc) throws UnsupportedEncodingException {
        return URLDecoder.decode(s, enc);
    }
}
