// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only, handing on to Apache Santuario.
package iaik.ixsil.algorithms;

import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.URI;

import java.util.ArrayList;
import java.util.List;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * One transform step of a reference: its dsig:Transform element and the step itself, run by
 * Santuario's implementation of the algorithm unless a subclass runs it.
 */
public abstract class Transform {

	private String algorithm_;

	protected Transform(String algorithm) {
		algorithm_ = algorithm;
	}

	/** the dsig:Transform element with the step's parameters */
	public Element toElement(Document doc) {
		Element transform = doc.createElementNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_, "dsig:Transform");
		transform.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm", algorithm_);
		return transform;
	}

	/** runs the step described by transformElement on the input (node-set or octets) */
	public XMLSignatureInput transform(XMLSignatureInput input, Element transformElement, URI baseURI) throws Exception {
		return new org.apache.xml.security.transforms.Transform(transformElement, baseURI.toString()).performTransform(input, false);
	}

	/**
	 * Copies the namespace declarations in scope at each child element of root onto it (onto all
	 * descendants when deep), where the element does not declare the prefix itself.
	 * @return the added declarations, for withdrawDistributedNSDeclarations
	 */
	public static List distributeNSDeclarations(Element root, boolean deep) {
		List added = new ArrayList();
		distribute(root, deep, added);
		return added;
	}

	/** removes the declarations distributeNSDeclarations added */
	public static void withdrawDistributedNSDeclarations(Element root, List added) {
		for (int i = 0; i < added.size(); i++) {
			Attr decl = (Attr) added.get(i);
			decl.getOwnerElement().removeAttributeNode(decl);
		}
	}

	private static void distribute(Element element, boolean deep, List added) {
		NamedNodeMap attrs = element.getAttributes();
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element) {
				for (int i = 0; i < attrs.getLength(); i++) {
					Attr decl = (Attr) attrs.item(i);
					if (IXSILConstants.NAMESPACE_URI_XMLNS_.equals(decl.getNamespaceURI())
							&& !((Element) child).hasAttributeNS(IXSILConstants.NAMESPACE_URI_XMLNS_, decl.getLocalName())) {
						Attr copy = (Attr) decl.cloneNode(true);
						((Element) child).setAttributeNodeNS(copy);
						added.add(copy);
					}
				}
				if (deep) {
					distribute((Element) child, deep, added);
				}
			}
		}
	}
}
