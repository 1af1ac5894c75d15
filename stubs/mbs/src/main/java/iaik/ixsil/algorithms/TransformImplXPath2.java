// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only, handing on to Apache Santuario.
package iaik.ixsil.algorithms;

import iaik.ixsil.init.IXSILConstants;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XPath Filter 2.0 transform; its filters apply in the order added.
 */
public class TransformImplXPath2 extends Transform {

	private static final String NAMESPACE_ = "http://www.w3.org/2002/06/xmldsig-filter2";

	/** filter types 0, 1, 2 */
	private static final String[] FILTERS_ = { "subtract", "intersect", "union" };

	private ArrayList<Object[]> filters_ = new ArrayList<Object[]>();

	public TransformImplXPath2() {
		super(NAMESPACE_);
	}

	/**
	 * @param type 0 subtract (the selected subtrees are left out), 1 intersect, 2 union
	 * @param namespaces prefix to namespace URI for the expression's prefixes
	 */
	public void addXPathFilter(String xpath, int type, Map namespaces) {
		filters_.add(new Object[] { xpath, FILTERS_[type], namespaces });
	}

	/** the filters become dsig-xpath:XPath elements declaring the expression's prefixes */
	public Element toElement(Document doc) {
		Element transform = super.toElement(doc);
		for (Object[] filter : filters_) {
			Element xpath = doc.createElementNS(NAMESPACE_, "dsig-xpath:XPath");
			xpath.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLNS_, "xmlns:dsig-xpath", NAMESPACE_);
			for (Iterator it = ((Map) filter[2]).entrySet().iterator(); it.hasNext();) {
				Map.Entry ns = (Map.Entry) it.next();
				xpath.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLNS_, "xmlns:" + ns.getKey(), ns.getValue().toString());
			}
			xpath.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Filter", (String) filter[1]);
			xpath.appendChild(doc.createTextNode((String) filter[0]));
			transform.appendChild(xpath);
		}
		return transform;
	}
}
