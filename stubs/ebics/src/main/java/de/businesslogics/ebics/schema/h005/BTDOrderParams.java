// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.schema.h005;

import de.businesslogics.ebics.schema.orders.DateRange;

public class BTDOrderParams {
	private final RestrictedServiceType service;
	private DateRange dateRange;

	public BTDOrderParams(RestrictedServiceType service) {
		this.service = service;
	}

	public void setDateRange(DateRange dateRange) {
		this.dateRange = dateRange;
	}

	public RestrictedServiceType getService() {
		return service;
	}

	public DateRange getDateRange() {
		return dateRange;
	}
}
