package example;

import at.bdc.mbsV6.MBSEngine;
import at.bdc.mbsV6.exceptions.MBSException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

/**
 * The host's part of the card module, and no more: calls one MBSEngine job per command.
 * 
 * <pre>
 * sign &lt;method&gt; &lt;document.xml&gt; &lt;signed.xml&gt;   qualified signature with the chip card, in the card dialog
 * changepin                                   change the card PIN, outcome in a message box
 * keys &lt;certId&gt; &lt;data&gt; &lt;nonce&gt; &lt;folder&gt;   EC key, self-signed certificate and signature without card
 * version                                     module version, and whether it is a developer version
 * </pre>
 */
public class MbsExample {

	public static void main(String[] args) throws Exception {
		String command = args.length > 0 ? args[0] : "";
		try {
			switch (command) {
			case "sign": {
				String document = Files.readString(Path.of(args[2]), StandardCharsets.UTF_8);
				CharSequence signed = MBSEngine.generateSignatureQual(args[1], document);
				if (signed == null) {
					System.out.println("no result");
				} else {
					Files.writeString(Path.of(args[3]), signed, StandardCharsets.UTF_8);
					System.out.println("signed document written to " + args[3]);
				}
				break;
			}
			case "changepin":
				MBSEngine.changePIN();
				break;
			case "keys": {
				Path folder = Path.of(args[4]);
				Files.createDirectories(folder);
				byte[] privateKey = MBSEngine.generateECKeyPair();
				Files.write(folder.resolve("private.key"), privateKey);
				Files.write(folder.resolve("certificate.cer"), MBSEngine.generateECx509Certificate(args[1], privateKey));
				CharSequence signature = MBSEngine.generateSignatureMAC(args[2], args[3], Base64.getEncoder().encodeToString(privateKey));
				Files.writeString(folder.resolve("signature.b64"), signature);
				System.out.println("private.key, certificate.cer and signature.b64 written to " + folder);
				break;
			}
			case "version":
				System.out.println(MBSEngine.getModuleVersion() + ", developer version: " + MBSEngine.isDeveloperVersion());
				break;
			default:
				System.out.println("usage: sign <method> <document.xml> <signed.xml> | changepin | keys <certId> <data> <nonce> <folder> | version");
				return;
			}
		} catch (MBSException e) {
			System.out.println("MBSException " + e.getErrorCode() + ": " + e.getMessage());
			System.exit(1);
		}
		System.exit(0);
	}
}
