// Stand-in for the IAIK ASN.1 library (not served by any registry): called members only.
package iaik.asn1;

/**
 * An ASN.1 object identifier in dotted form.
 */
public class ObjectID {

	public static final ObjectID country = new ObjectID("2.5.4.6");
	public static final ObjectID commonName = new ObjectID("2.5.4.3");

	private final String id;

	public ObjectID(String id) {
		this.id = id;
	}

	public String getID() {
		return id;
	}
}
