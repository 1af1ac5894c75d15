// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.bcs.core;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class YYMMDD {
	private final LocalDate date;

	private YYMMDD(LocalDate date) {
		this.date = date;
	}

	/** Reads yyMMdd or yyyy-MM-dd. */
	public static YYMMDD getInstance(String s) {
		return new YYMMDD(s.length() == 6 ? LocalDate.parse(s, DateTimeFormatter.ofPattern("yyMMdd")) : LocalDate.parse(s));
	}

	@Override
	public String toString() {
		return date.toString();
	}
}
