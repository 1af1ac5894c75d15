// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.schema.types;

import de.businesslogics.bcs.core.YYMMDD;

public class XMLDate {
	private final YYMMDD date;

	public XMLDate(YYMMDD date) {
		this.date = date;
	}

	/** The date as xs:date (yyyy-MM-dd). */
	@Override
	public String toString() {
		return date.toString();
	}
}
