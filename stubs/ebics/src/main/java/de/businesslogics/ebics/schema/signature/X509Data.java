// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.schema.signature;

import java.util.List;

/** ds:X509Data: a list of choices, each may hold an encoded certificate. */
public class X509Data {
	private final List<Choice> choices;

	public X509Data(List<Choice> choices) {
		this.choices = choices;
	}

	public List<Choice> getChoices() {
		return choices;
	}

	public static class Choice {
		private final X509Certificate certificate;

		public Choice(X509Certificate certificate) {
			this.certificate = certificate;
		}

		public X509Certificate getX509Certificate() {
			return certificate;
		}
	}

	/** ds:X509Certificate: the DER encoding of a certificate. */
	public static class X509Certificate {
		private final byte[] value;

		public X509Certificate(byte[] value) {
			this.value = value;
		}

		public byte[] getValue() {
			return value;
		}
	}
}
