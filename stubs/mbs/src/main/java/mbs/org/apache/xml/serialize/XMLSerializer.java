// Stand-in for the relocated Xerces serializer: the real xercesImpl class under its relocated name.
package mbs.org.apache.xml.serialize;

import java.io.Writer;

@SuppressWarnings("deprecation")
public class XMLSerializer extends org.apache.xml.serialize.XMLSerializer {

	public XMLSerializer(Writer writer, OutputFormat format) {
		super(writer, format);
	}
}
