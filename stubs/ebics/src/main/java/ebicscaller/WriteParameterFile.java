// Stand-in for the caller of quariria.ebics_dfu (the program that starts it): writes its encrypted parameter file and the key argument, using the JDK.
package ebicscaller;

import de.businesslogics.util.HexTool;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * java ebicscaller.WriteParameterFile &lt;plain NAME=value file&gt; &lt;parameter file&gt; writes every
 * line AES encrypted under a fresh key and prints the key argument for ebics_dfu, valid today.
 * PRIVSIGPWX and PRIVSIGPWX2 are given as plain passwords and written in the form the program
 * opens with the order's hash (SHA-256 of SOURCEFILE, or HASH) and VERFUEGERID / VERFUEGERID2.
 */
public class WriteParameterFile {
	private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	public static void main(String[] args) throws Exception {
		System.out.println(write(new File(args[0]), new File(args[1])));
	}

	/** Writes the parameter file and returns the key argument. */
	public static String write(File plain, File parameterFile) throws Exception {
		Map<String, String> values = new LinkedHashMap<>();
		for (String line : Files.readAllLines(plain.toPath(), StandardCharsets.UTF_8)) {
			int i = line.indexOf('=');
			if (i > 0 && !line.startsWith("#")) {
				values.put(line.substring(0, i).trim(), line.substring(i + 1));
			}
		}
		String key = random(16);
		List<String> lines = new ArrayList<>();
		for (Map.Entry<String, String> e : values.entrySet()) {
			String value = e.getValue();
			if (e.getKey().startsWith("PRIVSIGPWX")) {
				value = password(value, values, values.get("VERFUEGERID" + e.getKey().substring(10)));
			}
			lines.add(aes(e.getKey() + "=" + value, key));
		}
		Files.write(parameterFile.toPath(), lines, StandardCharsets.UTF_8);
		// The key travels as every second character of a text encrypted under a key of the day.
		StringBuilder hidden = new StringBuilder();
		for (char c : key.toCharArray()) {
			hidden.append(random(1)).append(c);
		}
		return aes(hidden.toString(), (LocalDateTime.now().getDayOfMonth() + 11) + "ma5WF9uzXr3u1d");
	}

	/** The password between fillers, '/' as ~1 and '~' as ~2, ended by '/', under a key of the hash and the signer id. */
	private static String password(String password, Map<String, String> values, String signerId) throws Exception {
		String hash = values.get("HASH");
		if ((hash == null || hash.isEmpty()) && values.get("SOURCEFILE") == null) {
			throw new IllegalArgumentException("PRIVSIGPWX needs HASH or SOURCEFILE");
		} else if (hash == null || hash.isEmpty()) {
			hash = HexTool.toHex(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(new File(values.get("SOURCEFILE")).toPath())));
		}
		String id = ("0000" + signerId).substring(("0000" + signerId).length() - 4);
		StringBuilder text = new StringBuilder(random(1));
		for (char c : password.toCharArray()) {
			text.append(c == '/' ? "~1" : c == '~' ? "~2" : c + random(1));
		}
		text.append('/').append(random(1));
		return aes(text.toString(), hash.substring(hash.length() - 6) + id + hash.substring(0, 6));
	}

	private static String aes(String text, String key) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(new byte[16]));
		return Base64.getEncoder().encodeToString(c.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	private static String random(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) {
			s.append(LETTERS.charAt(RANDOM.nextInt(LETTERS.length())));
		}
		return s.toString();
	}
}
