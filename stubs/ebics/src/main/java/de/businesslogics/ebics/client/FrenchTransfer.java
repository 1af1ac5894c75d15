// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.client;

import de.businesslogics.bcs.core.YYMMDD;
import de.businesslogics.ebics.schema.h005.BTDOrderParams;
import de.businesslogics.ebics.schema.h005.RestrictedServiceType;
import de.businesslogics.ebics.schema.request.OrderID;
import de.businesslogics.ebics.schema.request.OrderType;
import de.businesslogics.ebics.schema.response.EbicsException;
import de.businesslogics.io.FileContentFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/** Uploads (BTU) and downloads (BTD and the other download order types). */
public class FrenchTransfer {
	private final EbicsSession session;

	public FrenchTransfer(EbicsSession session) {
		this.session = session;
	}

	/** BTD: the file of the service, written to the destination; nothing is written when the bank has none. */
	public FetchTransferState fetch30(BTDOrderParams params, File destination) throws IOException, EbicsException {
		Map<String, String> fields = new LinkedHashMap<>();
		params.getService().putFields(fields);
		if (params.getDateRange() != null) {
			fields.put("START", params.getDateRange().getStart().toString());
			fields.put("END", params.getDateRange().getEnd().toString());
		}
		return fetch("BTD", fields, destination);
	}

	/** A download order type (HAC, HPD, HAA, HKD, HTD ...), optionally for a date range. */
	public FetchTransferState fetchFile(OrderType orderType, YYMMDD start, YYMMDD end, File destination) throws IOException, EbicsException {
		Map<String, String> fields = new LinkedHashMap<>();
		if (start != null && end != null) {
			fields.put("START", start.toString());
			fields.put("END", end.toString());
		}
		return fetch(orderType.toString(), fields, destination);
	}

	private FetchTransferState fetch(String orderType, Map<String, String> fields, File destination) throws IOException, EbicsException {
		byte[] data = session.download(orderType, fields);
		if (data != null) {
			Files.write(destination.toPath(), data);
		}
		return new FetchTransferState();
	}

	/** BTU: the file, signed by every signer given (none for transport only), encrypted to the bank. */
	public SendTransferState sendFile30(FileContentFactory content, String fileName, RestrictedServiceType service,
			EbicsBusinessUser[] signers, boolean onlyTransport, Date fileDate) throws IOException, EbicsException {
		byte[] data = content.getContent();
		byte[] digest = EbicsSession.sha256(data);
		Map<String, String> fields = new LinkedHashMap<>();
		service.putFields(fields);
		if (!onlyTransport && signers != null) {
			for (int i = 0; i < signers.length; i++) {
				fields.put("SIGNER." + i, signers[i].getUserID());
				fields.put("SIGNATURE." + i, EbicsSession.base64(signers[i].sign(digest, fileName, fileDate, "BTU")));
			}
		}
		session.encrypt(data, fields);
		return new SendTransferState(new OrderID(session.send("BTU", fields, true).get("ORDERID")));
	}

	/** The stand-in bank moves every order in one piece, so there is never a next chunk. */
	public boolean nextChunk(FetchTransferState state) throws IOException, EbicsException {
		return false;
	}

	public boolean nextChunk(SendTransferState state) throws IOException, EbicsException {
		return false;
	}
}
