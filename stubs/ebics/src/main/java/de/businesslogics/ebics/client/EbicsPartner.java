// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.client;

public interface EbicsPartner {

	EbicsBankImpl getBank();

	String getPartnerID();
}
