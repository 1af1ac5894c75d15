// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.schema.h005;

public class BTUOrderParams {
	private final RestrictedServiceType service;

	public BTUOrderParams(RestrictedServiceType service) {
		this.service = service;
	}
}
