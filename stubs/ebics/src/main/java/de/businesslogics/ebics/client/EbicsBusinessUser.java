// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.client;

import de.businesslogics.ebics.schema.types.SignatureVersion;

import java.util.Date;

/** A subscriber who signs orders (the project implements it). */
public interface EbicsBusinessUser {

	String getUserID();

	String getPartnerID();

	String getSecurityMedium();

	SignatureVersion getSignatureVersion();

	/** Signs the digest of the order data. */
	byte[] sign(byte[] digest, String fileName, Date fileDate, String orderType);
}
