// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.schema.response;

public class InvalidOrderDataFormatException extends EbicsException {
	private static final long serialVersionUID = 1L;

	public InvalidOrderDataFormatException(String reportText) {
		super("090004", "[EBICS_INVALID_ORDER_DATA_FORMAT] " + reportText);
	}
}
