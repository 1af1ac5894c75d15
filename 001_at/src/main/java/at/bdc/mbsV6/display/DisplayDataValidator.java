package at.bdc.mbsV6.display;

import at.bdc.mbsV6.exceptions.ErrorCodes;
import at.bdc.mbsV6.exceptions.MBSException;
import at.bdc.mbsV6.helper.CertificateDateConverter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Checks the display data before it is shown and signed: it must be
 * well-formed XHTML made of text and table markup only, without scripts,
 * event attributes or references to outside content.
 */
public class DisplayDataValidator {

	private static final String XHTML_NS = "http://www.w3.org/1999/xhtml";

	private static final Set<String> ELEMENTS = new HashSet<String>(Arrays.asList(
			"html", "head", "title", "body", "div", "span", "p", "br", "hr", "pre",
			"h1", "h2", "h3", "h4", "h5", "h6", "b", "i", "u", "em", "strong", "small", "big", "sub", "sup",
			"ul", "ol", "li", "dl", "dt", "dd",
			"table", "caption", "thead", "tbody", "tfoot", "tr", "th", "td", "col", "colgroup"));

	private static final Set<String> ATTRIBUTES = new HashSet<String>(Arrays.asList(
			"id", "class", "style", "title", "lang", "dir", "align", "valign", "width", "height",
			"border", "cellpadding", "cellspacing", "colspan", "rowspan", "span", "summary", "bgcolor", "nowrap"));

	private String displayData;

	public DisplayDataValidator(String displayData) {
		this.displayData = displayData;
	}

	/**
	 * @throws MBSException with {@link ErrorCodes#MBS_VIEWER_DATA_INVALID} if the data is refused
	 */
	public void performValidation() throws MBSException {
		Document doc = null;
		try {
			doc = CertificateDateConverter.createDocument(displayData);
		} catch (MBSException e) {
			throw new MBSException("display data not well-formed: " + e.getMessage(), ErrorCodes.MBS_VIEWER_DATA_INVALID);
		}
		if (!"html".equals(doc.getDocumentElement().getLocalName()))
			throw new MBSException("display data is no XHTML document", ErrorCodes.MBS_VIEWER_DATA_INVALID);
		check(doc);
	}

	private void check(Node node) throws MBSException {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() == Node.ELEMENT_NODE) {
				check(n);
			} else if (n.getNodeType() == Node.PROCESSING_INSTRUCTION_NODE || n.getNodeType() == Node.ENTITY_REFERENCE_NODE) {
				throw new MBSException("display data: node not allowed: " + n.getNodeName(), ErrorCodes.MBS_VIEWER_DATA_INVALID);
			}
		}
		if (node.getNodeType() != Node.ELEMENT_NODE)
			return;

		Element e = (Element) node;
		String ns = e.getNamespaceURI();
		if ((ns != null && !ns.equals(XHTML_NS)) || !ELEMENTS.contains(e.getLocalName()))
			throw new MBSException("display data: element not allowed: " + e.getTagName(), ErrorCodes.MBS_VIEWER_DATA_INVALID);

		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			String name = a.getLocalName() == null ? a.getNodeName() : a.getLocalName();
			if ("http://www.w3.org/2000/xmlns/".equals(a.getNamespaceURI()) || "xml:lang".equals(a.getNodeName()))
				continue;
			String value = a.getNodeValue().toLowerCase();
			if (!ATTRIBUTES.contains(name.toLowerCase()) || value.contains("url(") || value.contains("expression(") || value.contains("javascript:"))
				throw new MBSException("display data: attribute not allowed: " + a.getNodeName(), ErrorCodes.MBS_VIEWER_DATA_INVALID);
		}
	}
}
