// Stand-in for the relocated Xerces parser: the real xercesImpl class under its relocated name.
package mbs.org.apache.xerces.parsers;

public class DOMParser extends org.apache.xerces.parsers.DOMParser {
}
