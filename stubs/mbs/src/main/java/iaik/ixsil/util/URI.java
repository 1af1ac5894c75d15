// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only, handing on to java.net.URI.
package iaik.ixsil.util;

import iaik.ixsil.exceptions.URIException;

import java.net.URISyntaxException;

/**
 * A URI reference (absolute, relative or empty).
 */
public class URI {

	private java.net.URI uri_;

	public URI(String uri) throws URIException {
		try {
			uri_ = new java.net.URI(uri);
		} catch (URISyntaxException e) {
			throw new URIException(e.getMessage(), e);
		}
	}

	/** the parts that are null are left out, e.g. ("xmldsig", null, "sig", null, null) is "xmldsig:sig" */
	public URI(String scheme, String authority, String path, String query, String fragment) throws URIException {
		this((scheme != null ? scheme + ":" : "") + (authority != null ? "//" + authority : "") + (path != null ? path : "")
				+ (query != null ? "?" + query : "") + (fragment != null ? "#" + fragment : ""));
	}

	public String toString() {
		return uri_.toString();
	}
}
