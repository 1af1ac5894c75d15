package at.bdc.mbsV6.images;

import at.bdc.mbsV6.helper.Base64Codec;

import java.io.InputStream;

/**
 * The images of the module (folder at/bdc/mbsV6/ico) as Base-64 text.
 */
public class ImageBundle {

	/**
	 * @param name The file name of the image, e.g. "sign.png".
	 * @return the Base-64 text of the image, or null if there is no image of that name
	 * @throws Exception if the image cannot be read
	 */
	public String getLocalizedImage(String name) throws Exception {
		InputStream in = ImageBundle.class.getResourceAsStream("/at/bdc/mbsV6/ico/" + name);
		if (in == null) {
			return null;
		}
		try {
			return new String(Base64Codec.encode(in.readAllBytes()), "ASCII");
		} finally {
			in.close();
		}
	}
}
