// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.client;

import de.businesslogics.ebics.schema.h005.RestrictedServiceType;
import de.businesslogics.ebics.schema.orders.HVZResponseOrderData;
import de.businesslogics.ebics.schema.request.OrderID;
import de.businesslogics.ebics.schema.response.EbicsException;
import de.businesslogics.ebics.schema.types.PartnerID;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** The orders awaiting signatures: HVZ (overview), HVE (sign), HVS (cancel). */
public class DistributedSignature {
	private final EbicsSession session;

	public DistributedSignature(EbicsSession session) {
		this.session = session;
	}

	/** HVE: signs the digest of a waiting order; the answer is the HVE order's id. */
	public OrderID sign(PartnerID partnerID, RestrictedServiceType service, OrderID orderID, byte[] digest) throws IOException, EbicsException {
		return vote("HVE", partnerID, service, orderID, digest);
	}

	/** HVS: cancels a waiting order, signed over its digest. */
	public OrderID cancel(PartnerID partnerID, RestrictedServiceType service, OrderID orderID, byte[] digest) throws IOException, EbicsException {
		return vote("HVS", partnerID, service, orderID, digest);
	}

	/** HVZ: the waiting orders of the partner (the user's own when null), null when there are none. */
	public HVZResponseOrderData getDetailedOverview(PartnerID partnerID) throws IOException, EbicsException {
		Map<String, String> fields = new LinkedHashMap<>();
		if (partnerID != null) {
			fields.put("ORDERPARTNERID", partnerID.toString());
		}
		byte[] data = session.download("HVZ", fields);
		return data == null ? null : new HVZResponseOrderData(new String(data, StandardCharsets.UTF_8));
	}

	private OrderID vote(String orderType, PartnerID partnerID, RestrictedServiceType service, OrderID orderID, byte[] digest)
			throws IOException, EbicsException {
		Map<String, String> fields = new LinkedHashMap<>();
		fields.put("ORDERPARTNERID", partnerID.toString());
		service.putFields(fields);
		fields.put("ORDERREF", orderID.toString());
		fields.put("DIGEST", EbicsSession.base64(digest));
		fields.put("SIGNATURE", EbicsSession.base64(session.getUser().sign(digest, null, null, orderType)));
		return new OrderID(session.send(orderType, fields, true).get("ORDERID"));
	}
}
