// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only, handing on to JAXP XSLT.
package iaik.ixsil.algorithms;

import iaik.ixsil.util.URI;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.xml.security.signature.XMLSignatureInput;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The XSLT transform: the stylesheet is carried in the dsig:Transform element; the input (octets,
 * or a node-set as Canonical XML) is transformed into octets.
 */
public class TransformImplXSLT extends Transform {

	private Element styleSheet_;

	private URI baseURI_;

	public TransformImplXSLT() {
		super("http://www.w3.org/TR/1999/REC-xslt-19991116");
	}

	/** the xsl:stylesheet element; baseURI is its system id, against which its includes resolve */
	public void setStyleSheet(Element styleSheet, URI baseURI) {
		styleSheet_ = styleSheet;
		baseURI_ = baseURI;
	}

	public Element toElement(Document doc) {
		Element transform = super.toElement(doc);
		transform.appendChild(doc.importNode(styleSheet_, true));
		return transform;
	}

	/** the factory that compiles the stylesheet */
	protected TransformerFactory createTransformerFactory() {
		return TransformerFactory.newInstance();
	}

	public XMLSignatureInput transform(XMLSignatureInput input, Element transformElement, URI baseURI) throws Exception {
		// the stylesheet goes to the XSLT processor as a document of its own
		Document styleSheet = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		styleSheet.appendChild(styleSheet.importNode(styleSheet_, true));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		createTransformerFactory().newTransformer(new DOMSource(styleSheet, baseURI_.toString()))
				.transform(new StreamSource(new ByteArrayInputStream(input.getBytes())), new StreamResult(out));
		return new XMLSignatureInput(out.toByteArray());
	}
}
