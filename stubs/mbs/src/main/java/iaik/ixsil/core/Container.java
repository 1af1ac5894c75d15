// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only.
package iaik.ixsil.core;

import iaik.ixsil.init.IXSILConstants;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A dsig element that holds content: an existing element, or a new dsig:&lt;name&gt; element with
 * the given text, element or fragment as its content.
 */
public class Container {

	protected Element containerDOMElem_;

	protected Container(Element element, Document doc) {
		containerDOMElem_ = element;
	}

	protected Container(Document doc, String localName, String content) {
		this(doc, localName, doc.createTextNode(content));
	}

	protected Container(Document doc, String localName, Element content) {
		this(doc, localName, (Node) content);
	}

	protected Container(Document doc, String localName, DocumentFragment content) {
		this(doc, localName, (Node) content);
	}

	private Container(Document doc, String localName, Node content) {
		containerDOMElem_ = doc.createElementNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ELEM_, "dsig:" + localName);
		containerDOMElem_.appendChild(content);
	}
}
