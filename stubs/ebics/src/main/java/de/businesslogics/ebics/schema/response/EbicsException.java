// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.schema.response;

/** A refusal: the bank's EBICS return code and its report text. */
public class EbicsException extends Exception {
	private static final long serialVersionUID = 1L;
	private final String returnCode;

	public EbicsException(String returnCode, String reportText) {
		super(returnCode + " " + reportText);
		this.returnCode = returnCode;
	}

	public String getReturnCode() {
		return returnCode;
	}
}
