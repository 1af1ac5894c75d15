// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only, handing on to JAXP XPath.
package iaik.ixsil.core;

import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.util.XPathUtilsInterface;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Where the signature goes: as the index-th child element (counted from 0; appended when there
 * are fewer) of the element the XPath selects, its prefixes declared as "prefix uri prefix uri ...".
 */
public class Position {

	private String xpath_;

	private String namespaceDecls_;

	private int index_;

	public Position(String xpath, String namespaceDecls, int index) {
		xpath_ = xpath;
		namespaceDecls_ = namespaceDecls;
		index_ = index;
	}

	void insert(Element root, Node node) throws Exception {
		XPathUtilsInterface xpath = XPathUtilsInterface.getInstance();
		xpath.setupContext(xpath_, root, namespaceDecls_, null);
		Element parent = xpath.selectElement(root);
		if (parent == null) {
			throw new IXSILRuntimeException("No element at position " + xpath_, null);
		}
		int count = 0;
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && count++ == index_) {
				parent.insertBefore(node, child);
				return;
			}
		}
		parent.appendChild(node);
	}
}
