// Stand-in for the relocated Xerces serializer: the real xercesImpl class under its relocated name.
package mbs.org.apache.xml.serialize;

@SuppressWarnings("deprecation")
public class OutputFormat extends org.apache.xml.serialize.OutputFormat {
}
