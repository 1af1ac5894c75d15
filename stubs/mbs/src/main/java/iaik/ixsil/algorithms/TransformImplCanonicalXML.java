// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only, handing on to Apache Santuario.
package iaik.ixsil.algorithms;

/**
 * The Canonical XML (without comments) transform.
 */
public class TransformImplCanonicalXML extends Transform {

	public TransformImplCanonicalXML() {
		super("http://www.w3.org/TR/2001/REC-xml-c14n-20010315");
	}
}
