// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only, handing on to JAXP XPath.
package iaik.ixsil.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Evaluates one XPath expression. Its prefixes come from the namespace declarations ("prefix uri
 * prefix uri ..."), then from the additional map, then from the context element.
 */
public class XPathUtilsInterface {

	private XPathExpression expression_;

	public static XPathUtilsInterface getInstance() {
		return new XPathUtilsInterface();
	}

	public void setupContext(String xpath, final Element contextElement, String namespaceDecls, Map<String, String> additionalNamespaces)
			throws XPathExpressionException {
		final Map<String, String> ns = new HashMap<String, String>();
		StringTokenizer tokens = new StringTokenizer(namespaceDecls == null ? "" : namespaceDecls, " ");
		while (tokens.countTokens() >= 2) {
			ns.put(tokens.nextToken(), tokens.nextToken());
		}
		if (additionalNamespaces != null) {
			ns.putAll(additionalNamespaces);
		}
		javax.xml.xpath.XPath xp = XPathFactory.newInstance().newXPath();
		xp.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				String uri = ns.get(prefix);
				return uri != null ? uri : contextElement.lookupNamespaceURI(prefix);
			}
			public String getPrefix(String namespaceURI) {
				return null;
			}
			public Iterator<String> getPrefixes(String namespaceURI) {
				return null;
			}
		});
		expression_ = xp.compile(xpath);
	}

	public NodeList selectNodeSet(Element context) throws XPathExpressionException {
		return (NodeList) expression_.evaluate(context, XPathConstants.NODESET);
	}

	/** the first selected node if it is an element, else null */
	public Element selectElement(Element context) throws XPathExpressionException {
		Node node = (Node) expression_.evaluate(context, XPathConstants.NODE);
		return node instanceof Element ? (Element) node : null;
	}
}
