// Stand-in for the IAIK PKCS#7 library (not served by any registry): called members only, handing on to BouncyCastle.
package iaik.pkcs.pkcs7;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.bouncycastle.asn1.ASN1InputStream;

/**
 * A PKCS#7 ContentInfo holding SignedData (e.g. the signature block of a signed jar).
 */
public class ContentInfo {

	private final byte[] content;

	public ContentInfo(InputStream in) throws IOException {
		content = org.bouncycastle.asn1.cms.ContentInfo.getInstance(new ASN1InputStream(in).readObject())
				.getContent().toASN1Primitive().getEncoded();
	}

	public Object getContent() throws IOException {
		SignedData signedData = new SignedData();
		signedData.decode(getContentInputStream());
		return signedData;
	}

	/**
	 * The encoded content (the SignedData structure).
	 */
	public InputStream getContentInputStream() {
		return new ByteArrayInputStream(content);
	}
}
