// Stand-in for the IAIK IXSIL XML-signature library (not served by any registry): called members only.
package iaik.ixsil.init;

public class IXSILConstants {

	/** XML Signature namespace of the dsig elements */
	public static final String NAMESPACE_URI_XMLSIGNATURE_ELEM_ = "http://www.w3.org/2000/09/xmldsig#";

	/** the attributes of the dsig elements (Algorithm, Id, URI, Target) are in no namespace */
	public static final String NAMESPACE_URI_XMLSIGNATURE_ATTR_ = null;

	/** namespace of the xmlns declarations */
	public static final String NAMESPACE_URI_XMLNS_ = "http://www.w3.org/2000/xmlns/";

	/** line separator of serialized output */
	public static final String NL_ = "\n";
}
