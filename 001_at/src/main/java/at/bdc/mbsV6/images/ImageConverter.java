package at.bdc.mbsV6.images;

import at.bdc.mbsV6.helper.Base64Codec;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;

/**
 * Helper class for converting images to byte arrays and writing them to files.
 */
public class ImageConverter {

	/**
	 * Main function for calling and checking the parameters.
	 * 
	 * @param args Passed parameters from console.
	 */
	public static void convertFromArgs(String[] args) {
		if (args.length == 2) {
			// Both steps read the same input file and write outname+"b", outname+"64" and
			// outname+"s". "Done." is printed even if either step failed.
			copyFileBytes(args[0], args[1]);
			convertImageFile(args[0], args[1]);
			System.out.println("Done.");

		} else {
			System.out.println("Bitte alle 2 Parameter angeben: \n" + "1. image-file name \n" + "2. new image file name");
		}
	}
	
	/**
	 * Method to get image from a byte array.
	 * 
	 * @param b The byte array holding an image.
	 * @return awt.Image
	 */
	public static Image bytesToImage(byte[] b) {
		// An AWT image created this way loads lazily, so its size can be unknown right after this
		// returns.
		return Toolkit.getDefaultToolkit().createImage(b);
	}
	
	/**
	 * Method to create an image from the Base-64 data of a named image.
	 * 
	 * @param imgName The image name
	 * @return awt.Image, or null if the image is missing or an error occurs
	 */
	public static Image loadImage(String imgName) {
		Image img = null;
		try {

			ImageBundle imgB = new ImageBundle();
			
			// A missing name returns null. A decode error also returns null, through the catch.
			String img_lang = imgB.getLocalizedImage(imgName);
			if (img_lang == null) {
				System.out.println("Bild ist nicht vorhanden!");
				System.out.println(imgName);
				return null;
			}
			
			byte[] bytes = Base64Codec.decode(img_lang);
			img = bytesToImage(bytes);
			
		} catch(Exception e) {
			System.out.println("Fehler: " + e.getMessage());
			return null;
		}
		return img;
	}

	/**
	 * Method for converting an image file to Base-64 text.
	 * 
	 * <p>
	 * Two files are created: the file name +"64" holds the bytes of the Base-64
	 * text as comma separated numbers, the file name +"s" holds the Base-64 text.
	 * </p>
	 * 
	 * @param filename The complete image file name.
	 * @param outname The (image) name of the output file without extensions.
	 * @return True if successful
	 */
	public static boolean convertImageFile(String filename, String outname) {
		try {

			// read image from file (as byte[])
			byte[] bytes = new byte[(int) new File(filename).length()];
			InputStream fis = null;
			fis = new FileInputStream(filename);
			fis.read(bytes);
			fis.close();

			// convert bytes to base64
			String ret = new String(Base64Codec.encode(bytes));

			// and save base64 to file (outname + 64)
			writeByteArrayText(outname + "64", ret.getBytes());

			// The Base-64 text is ASCII, so its bytes in the "64" file match its characters one to
			// one.
			writeTextFile(outname + "s", ret);
			
		} catch (Exception e) {
			System.out.println("Fehler: " + e.getMessage());
			return false;
		}
		return true;
	}

	/**
	 * Method for writing the bytes of a file as comma separated numbers to the
	 * file name +"b".
	 * 
	 * @param filename The complete image file name.
	 * @param outname The (image) name of the output file without extensions.
	 */
	public static void copyFileBytes(String filename, String outname) {
		try {
			// read image from file (as byte[])
			byte[] bytes = new byte[(int) new File(filename).length()];
			InputStream fis = null;
			fis = new FileInputStream(filename);
			fis.read(bytes);
			fis.close();

			// Errors are only printed and never reported to the caller.
			writeByteArrayText(outname + "b", bytes);

		} catch (Exception e) {
			System.out.println("Fehler: " + e.getMessage());
		}
	}
	
	/**
	 * Method to write bytes to a text file as comma separated numbers.
	 * 
	 * @param name The file name.
	 * @param bytes The byte array to be saved.
	 * @throws Exception
	 */
	public static void writeByteArrayText(String name, byte[] bytes) throws Exception {
		FileWriter writer;
		// Passing false overwrites any existing file.
		writer = new FileWriter(name, false);

		for (int i=0; i<bytes.length; i++) {
			// Bytes are signed, so values range from -128 to 127, and 0xFF is written as -1. Every
			// value, including the last, is followed by ", ", and an empty array gives an empty
			// file.
			writer.write(Byte.toString(bytes[i]));
			writer.write(", ");
		}
		writer.close();
	}

	/**
	 * Method to write a String to a text file.
	 * 
	 * @param name The name of the file.
	 * @param txt The text to be saved to the file.
	 * @throws Exception
	 */
	public static void writeTextFile(String name, String txt) throws Exception {
		FileWriter writer;
		writer = new FileWriter(name, false);

		writer.write(txt);
		writer.close();
	}
	
}
