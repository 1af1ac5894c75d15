// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only.
package iaik.ixsil.util;

import org.w3c.dom.Element;

public class DOMUtils {

	/** sets the attribute prefix:localName (localName when the prefix is empty) in namespace namespaceURI */
	public static void setAttribute(Element element, String namespaceURI, String prefix, String localName, String value) {
		element.setAttributeNS(namespaceURI, (prefix == null || prefix.length() == 0) ? localName : prefix + ":" + localName, value);
	}
}
