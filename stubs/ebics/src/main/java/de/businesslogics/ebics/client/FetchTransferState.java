// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.client;

/** A download under way; the stand-in bank sends each download in one piece. */
public class FetchTransferState {
}
