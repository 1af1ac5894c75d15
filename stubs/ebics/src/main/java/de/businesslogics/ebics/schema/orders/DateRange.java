// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.schema.orders;

import de.businesslogics.ebics.schema.types.XMLDate;

public class DateRange {
	private final XMLDate start;
	private final XMLDate end;

	public DateRange(XMLDate start, XMLDate end) {
		this.start = start;
		this.end = end;
	}

	public XMLDate getStart() {
		return start;
	}

	public XMLDate getEnd() {
		return end;
	}
}
