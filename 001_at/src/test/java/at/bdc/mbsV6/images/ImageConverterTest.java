/*
 * Checks ImageConverter. convertFromArgs with an image and an output prefix writes three files:
 * prefix+"b" with the raw bytes as a decimal list, prefix+"64" with the same list for the ASCII
 * Base64 text, and prefix+"s" with the Base64 text itself. A single argument prints the usage
 * message instead, and loadImage finds a bundled image but gives null for an unknown name.
 */
package at.bdc.mbsV6.images;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ImageConverterTest {

	@TempDir
	Path dir;

	/**
	 * Appends ", " after every byte including the last, as signed decimals, so {1, -2} gives "1,
	 * -2, ".
	 */
	static String byteList(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(x).append(", ");
		return sb.toString();
	}

	@Test
	void convertsImageToByteListAndBase64Files() throws Exception {
		File png = dir.resolve("in.png").toFile();
		// A blank 4x3 ARGB PNG is enough input; only its bytes matter.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_ARGB), "png", png);
		byte[] bytes = Files.readAllBytes(png.toPath());
		String out = dir.resolve("img").toString();

		ImageConverter.convertFromArgs(new String[] { png.getPath(), out });

		String b64 = Base64.getEncoder().encodeToString(bytes);
		assertEquals(byteList(bytes), Files.readString(Path.of(out + "b")));
		assertEquals(byteList(b64.getBytes("ASCII")), Files.readString(Path.of(out + "64")));
		assertEquals(b64, Files.readString(Path.of(out + "s")));
	}

	@Test
	void oneArgumentPrintsUsage() {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// System.out is redirected to capture the usage text and restored in finally so later
		// output is not lost.
		System.setOut(new PrintStream(buf));
		try {
			ImageConverter.convertFromArgs(new String[] { "only-one" });
		} finally {
			System.setOut(old);
		}
		assertTrue(buf.toString().startsWith("Bitte alle 2 Parameter angeben"));
	}

	@Test
	void loadsImageByName() {
		assertNotNull(ImageConverter.loadImage("sign.png"));
		assertNull(ImageConverter.loadImage("missing.png"));
	}
}
