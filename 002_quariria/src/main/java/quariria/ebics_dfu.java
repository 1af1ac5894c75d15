/*
 * A command-line EBICS client that performs one banking order per run and reports the outcome
 * through small INI-style text files. main takes the parameter file, response file and Base64 key
 * material from its arguments, then start_dfu has read_parameter decrypt the parameter file line
 * by line into the public static fields and dispatches on the DIENST value to one dienst_ method.
 * Each service method loads the user's certificate and private key material, builds the bank URL,
 * TLS context, bank, partner, user and session objects, and then sends, fetches, signs or cancels
 * an order. Outcomes go to the result file through write_result, hard failures go to the response
 * file through write_error, and write_alive stamps progress. read_parameter must run before any
 * service method, because every one of them reads the static fields it fills.
 */
package quariria;

import de.businesslogics.bcs.core.YYMMDD;
import de.businesslogics.ebics.client.CertificateAsKey;
import de.businesslogics.ebics.client.DistributedSignature;
import de.businesslogics.ebics.client.EbicsBankImpl;
import de.businesslogics.ebics.client.EbicsBusinessUser;
import de.businesslogics.ebics.client.EbicsHttpEngineImpl;
import de.businesslogics.ebics.client.EbicsPartnerImpl;
import de.businesslogics.ebics.client.EbicsSession;
import de.businesslogics.ebics.client.FetchTransferState;
import de.businesslogics.ebics.client.FrenchTransfer;
import de.businesslogics.ebics.client.KeyManagement;
import de.businesslogics.ebics.client.SendTransferState;
import de.businesslogics.ebics.schema.h000.EbicsHEVResponse;
import de.businesslogics.ebics.schema.h005.BTDOrderParams;
import de.businesslogics.ebics.schema.h005.BTUOrderParams;
import de.businesslogics.ebics.schema.h005.ContainerFlagType;
import de.businesslogics.ebics.schema.h005.ContainerStringType;
import de.businesslogics.ebics.schema.h005.MessageType;
import de.businesslogics.ebics.schema.h005.RestrictedServiceType;
import de.businesslogics.ebics.schema.h005.ScopeStringType;
import de.businesslogics.ebics.schema.h005.ServiceNameStringType;
import de.businesslogics.ebics.schema.h005.ServiceOptionStringType;
import de.businesslogics.ebics.schema.orders.DateRange;
import de.businesslogics.ebics.schema.orders.HVZResponseOrderData;
import de.businesslogics.ebics.schema.request.OrderID;
import de.businesslogics.ebics.schema.request.OrderType;
import de.businesslogics.ebics.schema.response.EbicsException;
import de.businesslogics.ebics.schema.response.InvalidOrderDataFormatException;
import de.businesslogics.ebics.schema.types.AuthenticationPubKeyInfo;
import de.businesslogics.ebics.schema.types.EncryptionPubKeyInfo;
import de.businesslogics.ebics.schema.types.PartnerID;
import de.businesslogics.ebics.schema.types.ProtocolVersion;
import de.businesslogics.ebics.schema.types.SignatureVersion;
import de.businesslogics.ebics.schema.types.XMLDate;
import de.businesslogics.io.FileContentFactory;
import de.businesslogics.util.Base64Util;
import de.businesslogics.util.HexTool;
import de.businesslogics.zkasecurity.RSAPrivateKey;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.Authenticator;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

/**
 * Everything is static: one run handles one order, and the fields below carry parameters and
 * intermediate keys between read_parameter and the service methods.
 */
public class ebics_dfu {

	/**
	 * Keys in the decrypted parameter file; read_parameter uses these constants as case labels
	 * next to literal keys such as "PARTNERID".
	 */
	private static final String	URL				= "URL";
	private static final String	HOSTID			= "HOSTID";
	private static final String	CUSTOMERID		= "CUSTOMERID";
	private static final String	USERID			= "USERID";
	/**
	 * Prepended and appended to tivoli_log in read_parameter to form the tail of the key that
	 * analyse_tivoli uses.
	 */
	private static final String BROADCAST_EBC	= "ma5W";
	private static final String TYPEEC			= "Xr3u1d";
	private static final ProtocolVersion PROTOCOL_VERSION = ProtocolVersion.H005;

	// Parameter
	public static String parameter_file, response_file, alive_file, log_file, result_file;
	/**
	 * Paths to key and certificate files, except the *_content fields, which hold a Base64 private
	 * key given inline in the parameter file rather than a file path.
	 */
	public static String pub_file, cert_file, cert_file2, priv_sig_file, priv_sig_file2, priv_sig_file_content, priv_sig_file_content2, priv_enc_file, priv_enc_file2, bankenc_file, bankaut_file, aes_key, aes_key_64, tivoli_log;
	/**
	 * function_count counts DIENST lines seen by read_parameter; resultfile_count numbers the
	 * extra output files that add_filenumber derives from result_file.
	 */
	public static int function_count, resultfile_count;
	public static String ebics_dienst, ebics_url, ebics_url_http, ebics_hostid, ebics_customerid, ebics_order_id_str, ebics_userid, ebics_userid2, ebics_filesource, ebics_onlytransport, ebics_filedestinationpath, ebics_servicename, ebics_message;
	public static String ebics_servicescope, ebics_serviceoption, ebics_container, ebics_vondatum, ebics_bisdatum;
	public static String ebics_verfuegerid, ebics_verfuegerid2, ebics_hash, ebics_enchash, ebics_authash;
	/**
	 * Stays null when the parameter file has no ORDERID line; it is passed unchanged to
	 * setNextOrderId.
	 */
	public static Integer ebics_order_id;
	/**
	 * Applied in start_dfu as proxy system properties and a default Authenticator.
	 */
	public static String proxystring, proxyport, proxyuser, proxypw;
	public static Properties properties;
	
	private static EbicsSession session;

	private static RSAPublicKey		EncKeyBank;
	private static RSAPublicKey		AuthKeyBank;
	private static RSAPrivateKey	SigPrivKey;
	private static RSAPrivateKey	EncPrivKey;
	private static URL				url;
	private static ProtocolVersion	protVersion;
	
    private ProtocolVersion protocolVersion = null;
    /**
     * pwx and pwx2 hold encrypted signing passwords that decryptPw turns into pw and pw2; pw can
     * also come directly from PRIVSIGPW, and the BTU, HVE and HVS services overwrite it.
     */
    private static String pwx, pwx2;
    private static String pw, pw2, pwenc, pwenc2;

	private static OrderID			orderID;

	/**
	 * Reassigned by each service method; they keep the objects built for the current order.
	 */
	private static EbicsBankWithKeys	bank;
	private static EbicsPartnerImpl	partner;
	private static KeyManagement		keyManagement;

	/**
	 * Streams the file through SHA-256 in 8 KB blocks, so memory use does not grow with file size,
	 * and returns the digest as a hex string. On a missing algorithm or a read error it prints to
	 * stderr and returns null, which dienst_BTU treats as an unreadable source file.
	 */
	public static String calculateSha256(File file) {
        try {
            // Create a MessageDigest instance for SHA-256
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            // Read the file in chunks to avoid memory issues with large files
            try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file))) {
                byte[] buffer = new byte[8192]; // 8KB buffer
                int bytesRead;
                while ((bytesRead = bis.read(buffer)) != -1) {
                    digest.update(buffer, 0, bytesRead);
                }
            }

            // Get the hash bytes
            byte[] hashBytes = digest.digest();

            // Convert bytes to hex string
            return HexTool.toHex(hashBytes);
        } catch (NoSuchAlgorithmException e) {
            System.err.println("SHA-256 algorithm not found: " + e.getMessage());
            return null;
        } catch (IOException e) {
            System.err.println("Error reading file: " + e.getMessage());
            return null;
        }
    }
	
	/**
	 * Derives a 16-character AES key from the file hash and an ID, decrypts pwencrypted with it,
	 * and then unpacks the password from the odd positions of the plaintext. The hash must have at
	 * least 6 characters, and the decryption must succeed, because a null result from
	 * ebics_decrypt_aes makes the loop below throw.
	 */
	public static String decryptPw(String pwencrypted, String sFileHash, String sVerfId) {
		String sHash1;
		String sHash2;
		String sVerfIdFill;
		char paddingChar = '0';
		// Normalises the ID to exactly four characters. For example, "7" becomes "0007", "1234"
		// stays as it is, and "123456" keeps its last four characters, "3456".
		if (sVerfId.length() < 4) {		
	        StringBuilder sb = new StringBuilder();
	        for (int i = 0; i < 4-sVerfId.length(); i++) {
	            sb.append(paddingChar);
	        }
	        sb.append(sVerfId);
	        sVerfIdFill = sb.toString();
	        
		} else {
		    if (sVerfId.length() > 4) {
		        sVerfIdFill = sVerfId.substring(sVerfId.length() - 4, sVerfId.length());
		    } else {
		        sVerfIdFill = sVerfId;
		    }
		}
		
		// Key layout: last 6 hash characters + 4 ID characters + first 6 hash characters, giving
		// 16 characters. With a hex hash ending in "…abcdef" and starting "012345…", and ID
		// "0007", the key is "abcdef0007012345".
		sHash1 = sFileHash.substring(sFileHash.length() - 6, sFileHash.length());
		sHash2 = sFileHash.substring(0, 6);
		
		String sPasswd = ebics_decrypt_aes(pwencrypted, sHash1 + sVerfIdFill + sHash2);

		// Escape Sequenzen extrahieren
		StringBuilder sBuild = new StringBuilder();
		// Only odd positions carry payload: each branch adds its own i++ on top of the loop's, so
		// i steps 1, 3, 5, and so on. A "/" at an odd position ends the password. A "~" at an odd
		// position is an escape, and the character after it chooses the output: "1" gives "/", "2"
		// gives "~", and anything else ends the password. A character must follow each examined
		// position, because substring(i+1, i+2) is read before the checks. Example: "?a?~1b?/?"
		// yields "a/b".
		for (int i = 1; i < sPasswd.length(); i++) {
			String sChar = sPasswd.substring(i, i+1);
			String sChar2 = sPasswd.substring(i+1, i+2);
			if (sChar.equals("/")) {
				i = sPasswd.length();
			} else if (sChar.equals("~")) {
				if (sChar2.equals("1")) {
					sBuild.append("/");
				} else {
					if (sChar2.equals("2")) {
						sBuild.append("~");
					} else {
						i = sPasswd.length();
					}
				}
				i++;
			} else {
				sBuild.append(sChar);
				i++;
			}
		}
		sPasswd = sBuild.toString();

		return sPasswd;
	}
	
	/**
	 * AES/CBC/PKCS5 encryption with a 16-byte all-zero IV, returning Base64. The UTF-8 bytes of
	 * the secret are the raw key, so they must be 16, 24 or 32 bytes long, or init throws and the
	 * method prints the error and returns null.
	 */
	public static String ebics_encrypt_aes(String strToEncrypt, String secret) {
		try {
			byte[] iv = new byte[16];
			IvParameterSpec ivSpec = new IvParameterSpec(iv);

			byte rawbytes[] = secret.getBytes("UTF-8");
			SecretKeySpec skeySpec = new SecretKeySpec(rawbytes, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivSpec);
			byte[] encrypted = cipher.doFinal(strToEncrypt.getBytes("UTF-8"));
			return Base64.getEncoder().encodeToString(encrypted);
		} catch (Exception e) {
			System.out.println("Error while encrypting: " + e.toString());
		}
		return null;
	}

	/**
	 * Inverse of ebics_encrypt_aes: Base64-decodes, then decrypts with the same zero IV and the
	 * UTF-8 bytes of the secret as key. Any failure, including a null argument, bad Base64 or
	 * wrong padding after decryption with a wrong key, is caught, printed, and turned into a null
	 * return, which read_parameter checks.
	 */
	public static String ebics_decrypt_aes(String strToDecrypt, String secret) {

		try {
			byte[] iv = new byte[16];
			IvParameterSpec ivSpec = new IvParameterSpec(iv);

			byte raw[] = secret.getBytes("UTF-8");
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
			byte[] original = Base64.getDecoder().decode(strToDecrypt);
			byte[] decrypted = cipher.doFinal(original);
			return new String(decrypted);
		} catch (Exception e) {
			System.out.println("Error while decrypting: " + e.toString());
		}
		return null;
	}

	/**
	 * Recovers the parameter-file key from the third program argument. It decrypts with a key
	 * built from the current day of month and tivoliLog, then keeps only the bytes at odd indexes.
	 * For example, decrypted bytes b0 b1 b2 b3 yield the two characters b1 b3, so a 32-byte
	 * plaintext gives a 16-character key.
	 */
	public static String analyse_tivoli(String encoded, String tivoliLog) {

		try {
			byte[] iv = new byte[16];
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			
			LocalDateTime dateTime = LocalDateTime.now();
			int nDay = dateTime.getDayOfMonth();
			// The day (1–31) becomes 12–42, which always has two digits. With the 14-character
			// tivoli_log that read_parameter assembles, the key is 16 bytes (AES-128). On day 20
			// the prefix is "31". Because the key changes daily, the encoded argument must be
			// produced for the same day the program runs.
			nDay = nDay + 11;
			String keyText = Integer.toString(nDay) + tivoliLog;

			byte raw[] = keyText.getBytes("UTF-8");
			SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
			byte[] original = Base64.getDecoder().decode(encoded);
			byte[] dec = cipher.doFinal(original);
			
			// Only every second byte carries the key
			StringBuilder sBuild = new StringBuilder();
			int nIndex = 0;
			for (byte bb:dec) {
				if (nIndex%2 == 1) {
					sBuild.append((char)bb);
				}
				nIndex++;
			}
			
			String sReturn = sBuild.toString();
			return sReturn;
		} catch (Exception e) {
			System.out.println("Error while decrypting: " + e.toString());
		}
		return null;
	}
	
	/**
	 * Inserts the number before the last dot of the name. For example, "res.txt" with 3 gives
	 * "res3.txt".
	 */
	public static String add_filenumber (String filename, int filenumber) {
		String sReturn;
		char suche = '.';
		int i ;

		for (i = filename.length()-1; i >= 0 ; i--) {
			if (filename.charAt(i) == suche) {
				break;
			}
		}
		// With no dot (i = -1), or only a leading dot (i = 0), the number is appended at the end:
		// "result" with 2 gives "result2", and ".ini" with 2 gives ".ini2".
		if (i > 0) {
			sReturn = filename.substring(0, i) + Integer.toString(filenumber) + filename.substring(i, filename.length());
		} else {
			sReturn = filename + Integer.toString(filenumber);
		}
		
		return sReturn;
	}

	/**
	 * Puts filename into the directory of inifilename, taking everything up to and including its
	 * last backslash. For example, "C:\cfg\p.ini" with "test.cer" gives "C:\cfg\test.cer". If
	 * there is no backslash, or it is at index 0, filename is returned alone.
	 */
	public static String testfile_adddirectory(String inifilename, String filename) {
		String sReturn;
		char suche = '\\';

		int i;
		
		for (i = inifilename.length()-1 ; i >= 0 ; i--) {
			if (inifilename.charAt(i) == suche) {
				break;
			}
		}
		if (i > 0) {
			sReturn = inifilename.substring(0, i+1) + filename;
		} else {
			sReturn = filename;
		}
		return sReturn;
	}

	/**
	 * Overwrites the response file with an [Error] section. Text holds at most the first 100
	 * characters and Long holds the full message. The method always returns 1, even when writing
	 * fails; that failure is only printed.
	 */
	public static int write_error(String strErrorText) {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(response_file))) {
			writer.write("[Error]");
			writer.newLine();
			// A 150-character message writes its first 100 characters to Text and all 150 to Long.
			if (strErrorText.length() > 100) {
				writer.write("Text=" + strErrorText.substring(0, 100));
			} else {
				writer.write("Text=" + strErrorText);
			}
			writer.newLine();
			writer.write("Long=" + strErrorText);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 1;
	}

	/**
	 * Overwrites the alive file with the current local time in ISO form (date, 'T', time).
	 * dienst_BTD calls it after every chunk, so the file's timestamp shows that a long download is
	 * still progressing.
	 */
	public static int write_alive() {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(alive_file))) {
			writer.write("[Alive]");
			LocalDateTime dateTime = LocalDateTime.now();
			DateTimeFormatter formatter = DateTimeFormatter.ISO_LOCAL_DATE_TIME;
			String sTime = dateTime.format(formatter);
			writer.newLine();
			writer.write("Zeit=" + sTime);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 1;
	}

	/**
	 * FileWriter truncates the file, so each call replaces the previous result: only the last
	 * write_result of a run survives. strText is written as given, and its \n separators become
	 * the key=value lines under [Result].
	 */
	public static int write_result(String strText) {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(result_file))) {
			writer.write("[Result]");
			writer.newLine();
			writer.write(strText);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 1;
	}
	
	public static int write_log () {
		try (BufferedWriter writer = new BufferedWriter(new FileWriter("C:\\temp\\javalogebics.txt"))) {
			writer.write("[Parameter]");
			writer.newLine();
			writer.write(parameter_file);
			writer.newLine();
			writer.write(response_file);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return 1;
	}

	public static int write_key_old (String fileforKey, RSAPublicKey key) throws GeneralSecurityException {
        if (key instanceof CertificateAsKey) {
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileforKey))) {
                // Get raw bytes if available (for zkaSecurity keys do this)
                byte[] cert = ((CertificateAsKey) key).getCertificate();

                writer.write("-----BEGIN CERTIFICATE-----");
                String s = Base64Util.encode(cert);

                // Nice output formatting (forced line breaks every 64 characters)
                for (int i = 0; i < s.length(); i++)
                    {
                        if ((i & 63) == 0)
                            writer.newLine();

                        writer.write(s.charAt(i));
                    }

                    writer.newLine();
                    writer.write("-----END CERTIFICATE-----\n\n");
            } catch (IOException e) {
                e.printStackTrace();
            }
            	return 1;

        } else {
            return 0;
        }
	}

	/**
	 * Writes the public key's encoded bytes as a PEM "PUBLIC KEY" block with 64-character Base64
	 * lines. For a JCA RSAPublicKey these are normally the X.509 SubjectPublicKeyInfo bytes.
	 * Returns 1 on success; on an I/O error it also writes the response file and returns 0, which
	 * callers check before writing the result.
	 */
	public static int write_key (String fileforKey, RSAPublicKey key) throws GeneralSecurityException {
		// Writes public keys of the bank, not certificates.
	    try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileforKey))) {
	        byte[] keyBytes = key.getEncoded();

			writer.write("-----BEGIN PUBLIC KEY-----");
			String s = Base64Util.encode(keyBytes);

			for (int i = 0; i < s.length(); i++)
			{
				// A newline goes before index 0, 64, 128 and so on, so the header sits on its own
				// line. For example, 100 Base64 characters become one 64-character line and one
				// 36-character line.
				if ((i & 63) == 0)
					writer.newLine();

				writer.write(s.charAt(i));
			}
			writer.newLine();
			writer.write("-----END PUBLIC KEY-----\n\n");
		} catch (IOException e) {
			e.printStackTrace();
			write_error("Error Schreiben Keys " + e.toString());
			return 0;
		}
		return 1;
	}

	/**
	 * Same PEM layout as write_key, but the raw certificate bytes are written under CERTIFICATE
	 * markers. If certbyte is null, the Base64 encoding step will not produce output, so the bank
	 * certificate bytes must already be set.
	 */
	public static int write_cert (String fileforKey, byte[] certbyte) throws GeneralSecurityException {
		// Writes the bank certificates directly and not the derived keys.
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileforKey))) {
			writer.write("-----BEGIN CERTIFICATE-----");
            String s = Base64Util.encode(certbyte);

			for (int i = 0; i < s.length(); i++)
			{
				if ((i & 63) == 0)
					writer.newLine();

				writer.write(s.charAt(i));
			}
			
			writer.newLine();
			writer.write("-----END CERTIFICATE-----\n\n");

		} catch (IOException e) {
			e.printStackTrace();
			write_error("Error Schreiben Keys " + e.toString());
			return 0;
		}
		return 1;
	}

	/**
	 * CertificateFactory "X.509" accepts both PEM and DER input, so the file may be in either
	 * form. An IOException, such as a missing file, is rethrown as CertificateException, so
	 * callers only have to catch GeneralSecurityException or Exception.
	 */
	public static X509Certificate read_cert (String filecert) throws GeneralSecurityException {
		// General function to read certificates as string and convert them into an X509 Object
		
		X509Certificate cert = null;

		try {

			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			FileInputStream fis = new FileInputStream(filecert);

			try {
				cert = (X509Certificate) cf.generateCertificate(fis);
			} finally {
				fis.close();
			}
			return cert;
		} catch (IOException e) {
			e.printStackTrace();
			throw new CertificateException(e);
		}
	}

	/**
	 * Removes the PEM markers and all whitespace, then Base64-decodes. A read error gives null,
	 * but malformed Base64 throws IllegalArgumentException out of the method.
	 */
	public static byte[] read_public (String filepub) throws GeneralSecurityException {
        try {
        	// Reads a PEM public key file and returns the decoded bytes
            String s = null;
			String base64Content = new String(Files.readAllBytes(Paths.get(filepub)), StandardCharsets.UTF_8);
			base64Content = base64Content.replaceAll("-----BEGIN PUBLIC KEY-----", "");
			base64Content = base64Content.replaceAll("-----END PUBLIC KEY-----", "");
			// Whitespace entfernen
			base64Content = base64Content.replaceAll("\\s", "");
			return Base64.getDecoder().decode(base64Content);
		} catch (IOException e) {
            e.printStackTrace();
            return null;
        }
	}

	/**
	 * The file holds plain Base64 with no PEM markers: all whitespace, including line breaks, is
	 * removed before decoding. The returned bytes are raw key material; callers hex-encode them
	 * and hand them to the user object together with the password. I/O errors become
	 * GeneralSecurityException so the callers' single catch handles them.
	 */
	public static byte[] read_priv (String filepriv, String passWord) throws GeneralSecurityException {
        passWord.toCharArray();
		try {
			// Reads a Base64 key file and returns the decoded bytes
            String s = null;
			String base64Content = new String(Files.readAllBytes(Paths.get(filepriv)), StandardCharsets.UTF_8);
			// Whitespace entfernen
			base64Content = base64Content.replaceAll("\\s", "");
			return Base64.getDecoder().decode(base64Content);
        } catch (IOException e) {
            e.printStackTrace();
            throw new GeneralSecurityException(e);
        }
	}

	/**
	 * Same decoding as read_priv, but for Base64 that read_parameter already took from the
	 * parameter file (PRIVSIGFILECONT). A null input throws NullPointerException, which every
	 * caller catches as a generic Exception.
	 */
	public static byte[] read_priv_string (String fileprivcontent, String passWord) throws GeneralSecurityException {
        passWord.toCharArray();
		String base64Content = null;
        // Version of file reading from already read string
		// Whitespace entfernen
		base64Content = fileprivcontent.replaceAll("\\s", "");
		return Base64.getDecoder().decode(base64Content);
	}

	public static RSAPrivateKey read_priv_old (String filepriv, String passWord) throws GeneralSecurityException {
        PrivateKey privateKey = null;
        RSAPrivateKey RSAKey = null;
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] passwordA = passWord.toCharArray();
        try {
            String s = null;
            String base64Content = new String(Files.readAllBytes(Paths.get(filepriv)), StandardCharsets.UTF_8);
            base64Content = base64Content.replaceAll("\\s", "");
            byte[] decodedBytes = Base64.getDecoder().decode(base64Content);
            try {
                try (ByteArrayInputStream bis = new ByteArrayInputStream(decodedBytes)) {
                    keyStore.load(bis, passwordA);
                }
            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }
            privateKey = (PrivateKey) keyStore.getKey("blebics_privatekey", passwordA);
            s = privateKey.getAlgorithm();
            RSAKey = (RSAPrivateKey) privateKey;
            return RSAKey;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
	}

	private static void sslSetupNoCertificates() throws GeneralSecurityException
	{

		// Default trust managers validate the server certificate
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, null, new SecureRandom());

		// The context is installed through a static setter on the engine class; each service calls
		// this method before it constructs its EbicsHttpEngineImpl.
		EbicsHttpEngineImpl.setSSLContext(sslContext);

		// Asked only when the server certificate does not name the host: such a server is refused
		EbicsHttpEngineImpl.setDefaultHostnameVerifier(new HostnameVerifier() {
			public boolean verify(final String hostname, final SSLSession sslSession) {
				return false;
			}
		});
	}

	/**
	 * Fills the static fields from the encrypted parameter file and returns how many DIENST lines
	 * it contained, or 0 on any error after writing the response file. Each line is a separate
	 * Base64 AES ciphertext of one key=value pair. Unknown keys are ignored, and a repeated key
	 * keeps its last value.
	 */
	public static int read_parameter () {
		function_count = 0;
		// Order matters: tivoli_log must already hold the value start_dfu gave it, and this
		// concatenation is not idempotent, so a second call would lengthen the key and make
		// analyse_tivoli fail.
		tivoli_log = BROADCAST_EBC + tivoli_log + TYPEEC;
		aes_key = analyse_tivoli(aes_key_64, tivoli_log);
		
		try {
            List<String> lines = Files.readAllLines(Paths.get(parameter_file));
            for (String line : lines) {
                
            	// A null aes_key also leads here, because decryption with a null secret is caught
            	// inside ebics_decrypt_aes and returns null.
            	String LineText = ebics_decrypt_aes(line, aes_key);
            	if (LineText == null) {
            		write_error("Error while decrypting parameter");
            		return 0;
            	}
        		String LineType, LineContent;
        		// The value is split at the first '=', so a value may itself contain '=':
        		// "PROXYPW=a=b" stores "a=b".
        		int index = LineText.indexOf("=");
        		if (index < 0) {
            		write_error("Error while parsing parameter file");
            		return 0;
        		}
        		LineType = LineText.substring(0, index);
        		LineContent = LineText.substring(index + 1, LineText.length());
        		
        		switch (LineType) {
        		case "DIENST":
                    ebics_dienst = LineContent;
                    function_count++;
        			break;
        		case URL:
                    ebics_url = LineContent;
                    String UrlStart = ebics_url.substring(0, 4);
                    String UrlStart_low = UrlStart.toLowerCase();
                    if (UrlStart_low.equals("http")) {
                        ebics_url_http = ebics_url;
                    } else {
                    	ebics_url_http = "https://" + ebics_url;
                    }
        			break;
        		case HOSTID:
                    ebics_hostid = LineContent;
        			break;
        		case "PARTNERID":
                    ebics_customerid = LineContent;
        			break;
        		case USERID:
                    ebics_userid = LineContent;
        			break;
        		case "USERID2":
                    ebics_userid2 = LineContent;
        			break;
        		case "SOURCEFILE":
                    ebics_filesource = LineContent;
        			break;
        		case "ONLYTRANSPORT":
                    ebics_onlytransport = LineContent;
        			break;
        		case "DESTFILEPATH":
                    ebics_filedestinationpath = LineContent;
        			break;
        		case "MESSAGE":
                    ebics_message = LineContent;
        			break;
        		case "SERVICENAME":
                    ebics_servicename = LineContent;
        			break;
        		case "SERVICEOPTION":
                    ebics_serviceoption = LineContent;
        			break;
	    		case "CONTAINER":
                    ebics_container = LineContent;
	    			break;
        		case "SERVICESCOPE":
                    ebics_servicescope = LineContent;
        			break;
        		case "PRIVSIGPW":
        			pw = LineContent;
        			break;
        		case "PRIVSIGPWX":
        			pwx = LineContent;
        			break;
        		case "PRIVSIGPW2":
        			pw2 = LineContent;
        			break;
        		case "PRIVSIGPWX2":
        			pwx2 = LineContent;
        			break;
        		case "PRIVENCPW2":
        			pwenc2 = LineContent;
        			break;
        		case "PRIVENCPW":
        			pwenc = LineContent;
        			break;
        		case "CERTFILE":
                    cert_file = LineContent;
        			break;
        		case "CERTFILE2":
                    cert_file2 = LineContent;
        			break;
        		case "PRIVSIGFILE":
                    priv_sig_file = LineContent;
        			break;
        		case "PRIVSIGFILECONT":
                    priv_sig_file_content = LineContent;
        			break;
        		case "PRIVSIGFILE2":
                    priv_sig_file2 = LineContent;
        			break;
        		case "PRIVSIGFILECONT2":
                    priv_sig_file_content2 = LineContent;
        			break;
        		case "PUBKEYFILE":
                    pub_file = LineContent;
        			break;
        		case "PRIVENCFILE":
                    priv_enc_file = LineContent;
        			break;
        		case "PRIVENCFILE2":
                    priv_enc_file2 = LineContent;
        			break;
           		case "BANKENCCERTFILE":
                    bankenc_file = LineContent;
         			break;
        		case "BANKAUTCERTFILE":
                    bankaut_file = LineContent;
        			break;
        		case "RESULTFILE":
                    result_file = LineContent;
        			break;
        		case "ALIVEFILE":
                    alive_file = LineContent;
        			break;
        		case "LOGFILE":
                    log_file = LineContent;
        			break;
        		case "PROXY":
                    proxystring = LineContent;
        			break;
        		case "PROXYPORT":
                    proxyport = LineContent;
        			break;
        		case "PROXYUSER":
                    proxyuser = LineContent;
        			break;
        		case "PROXYPW":
                    proxypw = LineContent;
        			break;
        		case "ORDERID":
                    // Non-numeric text throws NumberFormatException, which is reported through the
                    // outer catch.
                    ebics_order_id = Integer.valueOf(LineContent);
        			break;
        		case "ORDERIDSTR":
                    ebics_order_id_str = LineContent;
        			break;
        		case "VONDATUM":
                    ebics_vondatum = LineContent;
        			break;
        		case "BISDATUM":
                    ebics_bisdatum = LineContent;
        			break;
        		case "VERFUEGERID":
                    ebics_verfuegerid = LineContent;
        			break;
        		case "VERFUEGERID2":
                    ebics_verfuegerid2 = LineContent;
        			break;
        		case "HASH":
                    ebics_hash = LineContent;
        			break;
        		}
        	}
		} catch (Exception e) {
        	write_error("Error while reading parameters: " + e.toString());
			return 0;
		}
		// A file with two DIENST lines returns 2 and keeps the second service name. start_dfu only
		// tests for a value greater than 0.
		return function_count;
	}

	public static void dienst_HEV_unused () {
		
		try {
			sslSetupNoCertificates();
		} catch (Exception e) {
			write_error("Error during SSLSetup " + e.toString());
			return;
		}

		EbicsHttpEngineImpl engine = new EbicsHttpEngineImpl();

		try {
			url = new URL(ebics_url);
		} catch (MalformedURLException e) {

			try {
				url = new URL(ebics_url_http);
			} catch (MalformedURLException ee) {
				ee.printStackTrace();
				String sError = "Error Malformed URL " + ebics_url + " in " + parameter_file;
				write_error(sError);
				return;
			}
		}
		
		try {
			EbicsHEVResponse hev1 = EbicsSession.getEbicsVersions(url, ebics_hostid,
					engine);
			protVersion = hev1.getMaxVersion();
			
			EbicsBankImpl bank = new EbicsBankImpl(ebics_hostid, url, protVersion, null, null) {
				public void setBankKeys(ProtocolVersion protocolVersion, EncryptionPubKeyInfo encKey, byte[] encDigest, AuthenticationPubKeyInfo authKey, byte[] authDigest) throws InvalidOrderDataFormatException {
					EncKeyBank = encKey.getPublicKey();
					AuthKeyBank = authKey.getPublicKey();
				}

			};
			EbicsHEVResponse hev = EbicsSession.getEbicsVersions(bank, engine);
			protVersion = hev.getMaxVersion();
			write_result("VERSION=" + protVersion.toString());
		} catch (Exception e) {
			String sError = "Error HEV:";
			write_error(sError + e.toString());
			return;
		}
		try {
			resultfile_count++;
			String eFile = add_filenumber(result_file, resultfile_count);
			resultfile_count++;
			String aFile = add_filenumber(result_file, resultfile_count);

			if (write_key(eFile, EncKeyBank) != 1) {
				return;

			}

			if (write_key(aFile, AuthKeyBank) != 1) {
				return;
			}

			write_result("VERSION=" + protVersion.toString() + "\n" + "ENCKEYFILE=" + eFile + "\n" + "AUTHKEYFILE=" + aFile + "\n");

		} catch (Exception e) {
			String sError = "Error HEV:";
			write_error(sError + e.toString());
			return;
		}
	}

	public static void dienst_HPB_oldecht () {

		ProtocolVersion protocolVersion = ProtocolVersion.getInstance("H005");
		SignatureVersion signatureVersion = SignatureVersion.getInstance("A006");
		
		try {
			url = new URL(ebics_url);
		} catch (MalformedURLException e) {

			try {
				url = new URL(ebics_url_http);
			} catch (MalformedURLException ee) {
				ee.printStackTrace();
				String sError = "Error Malformed URL " + ebics_url + " in " + parameter_file;
				write_error(sError);
				return;
			}
		}

		try {
			sslSetupNoCertificates();
		} catch (Exception e) {
			write_error("Error during SSLSetup " + e.toString());
			return;
		}

		EbicsHttpEngineImpl engine = new EbicsHttpEngineImpl();

		EbicsBankImpl bank = new EbicsBankImpl(ebics_hostid, url, protocolVersion, null, null);
		EbicsPartnerImpl partner = new EbicsPartnerImpl(bank, ebics_customerid);
		
		AuthKeyBank = bank.getAuthKey(protocolVersion);
		EncKeyBank = bank.getEncrKey(protocolVersion);
		
		resultfile_count++;
		String eFile = add_filenumber(result_file, resultfile_count);
		resultfile_count++;
		String aFile = add_filenumber(result_file, resultfile_count);

		try {
			if (write_key(eFile, EncKeyBank) != 1) {
				return;
			}
	
			if (write_key(aFile, AuthKeyBank) != 1) {
				return;
			}
		} catch (Exception e) {
			write_error("Error Schreiben Keys " + e.toString());
			return;
		}
		
		write_result("BANKENCFILE=" + eFile + "\n" + "BANKAUTHFILE=" + aFile + "\n");
	}

	public static void dienst_HPB_old() {

		ProtocolVersion protocolVersion = ProtocolVersion.getInstance("H005");
		SignatureVersion signatureVersion = SignatureVersion.getInstance("A006");
		
		try {
			url = new URL(ebics_url);
		} catch (MalformedURLException e) {

			try {
				url = new URL(ebics_url_http);
			} catch (MalformedURLException ee) {
				ee.printStackTrace();
				String sError = "Error Malformed URL " + ebics_url + " in " + parameter_file;
				write_error(sError);
				return;
			}
		}

		try {
			sslSetupNoCertificates();
		} catch (Exception e) {
			write_error("Error during SSLSetup " + e.toString());
			return;
		}

		EbicsHttpEngineImpl engine = new EbicsHttpEngineImpl();

		EbicsBankImpl bank = new EbicsBankImpl(ebics_hostid, url, protocolVersion, null, null);
		EbicsPartnerImpl partner = new EbicsPartnerImpl(bank, ebics_customerid);

		X509Certificate certPub = null;
		RSAPublicKey keyPub = null;
		
		try {
			String sFileCert = testfile_adddirectory(parameter_file, "test.cer");
			certPub = read_cert(sFileCert);
		} catch (Exception e) {
			write_error("Error reading certificate");
			return;
		}

		keyPub = (RSAPublicKey) certPub.getPublicKey();
		AuthKeyBank = keyPub;
		EncKeyBank = keyPub;

		resultfile_count++;
		String eFile = add_filenumber(result_file, resultfile_count);
		resultfile_count++;
		String aFile = add_filenumber(result_file, resultfile_count);

		try {
			if (write_key(eFile, EncKeyBank) != 1) {
				return;
			}

			if (write_key(aFile, AuthKeyBank) != 1) {
				return;
			}
		} catch (Exception e) {
			write_error("Error Schreiben Keys " + e.toString());
			return;
		}
		
		write_result("BANKENCFILE=" + eFile + "\n" + "BANKAUTHFILE=" + aFile + "\n");
	}

	/**
	 * Downloads the bank's authentication and encryption public keys and stores them, together
	 * with the bank certificates held in EbicsBankWithKeys, in four numbered files next to
	 * result_file. The user is set up with its own certificate and encryption key only; no signing
	 * key is needed for this order.
	 */
	public static void dienst_HPB () {

		RSAPublicKey    keyPubAut = null;
		RSAPublicKey	keyPubEnc = null;

		ProtocolVersion protocolVersion = ProtocolVersion.getInstance("H005");
		SignatureVersion signatureVersion = SignatureVersion.getInstance("A006");
		X509Certificate certPub = null;
		RSAPublicKey keyPub = null;
		List<X509Certificate> ListCertificates = null;
		ListCertificates = new ArrayList<X509Certificate>();
		
		try {
			certPub = read_cert(cert_file);
		} catch (Exception e) {
			write_error("Error reading certificate");
			return;
		}

		ListCertificates.add(certPub);
		keyPub = (RSAPublicKey) certPub.getPublicKey();
		byte[] keyenc = null;

		try {
			keyenc = read_priv(priv_enc_file, pwenc);
		} catch (Exception e) {
			write_error("Error reading private enc key");
			return;
		}

		try {
			url = new URL(ebics_url);
		} catch (MalformedURLException e) {

			try {
				url = new URL(ebics_url_http);
			} catch (MalformedURLException ee) {
				ee.printStackTrace();
				String sError = "Error Malformed URL " + ebics_url + " in " + parameter_file;
				write_error(sError);
				return;
			}
		}

		try {
			sslSetupNoCertificates();
		} catch (Exception e) {
			write_error("Error during SSLSetup " + e.toString());
			return;
		}

		EbicsHttpEngineImpl engine = new EbicsHttpEngineImpl();

		bank = new EbicsBankWithKeys(ebics_hostid, url, protocolVersion, null, null);
		partner = new EbicsPartnerImpl(bank, ebics_customerid);
		partner.setNextOrderId(ebics_order_id);
		
		Ebics_PasswordCallback Pwcallback = new Ebics_PasswordCallback();
		Pwcallback.setpw(pw);
        Ebics_PasswordCallback PwcallbackA = new Ebics_PasswordCallback();
        PwcallbackA.setpw(pwenc);

        // Host ID "x" short-circuits before the user and session are built: ORDERID=1 is reported
        // and the bank is never contacted. The same check appears in the other service methods.
        if (ebics_hostid.equals("x")) {
	    	write_result("ORDERID=1");
			return;
        }

		EbicsUserWithKeys user = new EbicsUserWithKeys();
		user.local_set_userid(ebics_userid);
		user.local_set_partner(partner);
		// The same decoded encryption key bytes and password are passed both as the authentication
		// key and, together with the user's certificate, as the decryption key.
		user.local_set_aut(HexTool.toHex(keyenc), pwenc);
		try {
			user.local_set_dec(HexTool.toHex(keyenc), HexTool.toHex(certPub.getEncoded()), pwenc);
		} catch (CertificateEncodingException e) {
			write_error("Error during Certificate decoding");
			return;
		}

		EbicsSession session = new EbicsSession(user, engine);
		session.setProtocolVersion(protocolVersion);
		
	    if (log_file != null && !log_file.isEmpty()) {
		    File logfile = new File(log_file);
			session.setLog(logfile, true);
	    }
		// The auth and enc keys are requested in two separate calls, each with its own error
		// handling. A failure in the second call leaves AuthKeyBank unchanged, because the static
		// fields are only assigned after both calls succeed.
		try {
			keyPubAut = session.getBankAuthKey();
		} catch (IOException e) {
			write_error("Error IO during HBP");
			e.printStackTrace();
			return;
		} catch (EbicsException e) {
			// EBICS return codes beginning with "09" or "06" are reported in the result file as
			// RESULT=ERROR with the bank's message. Any other code goes to the response file. The
			// other service methods classify codes the same way.
			if (e.getReturnCode().toString().startsWith("09")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else if (e.getReturnCode().toString().startsWith("06")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else {
				write_error("Error EBICS during HBP");
				e.printStackTrace();
			}
			return;
		}
		try {
			keyPubEnc = session.getBankEncrKey();
		} catch (IOException e) {
			write_error("Error IO during HBP");
			e.printStackTrace();
			return;
		} catch (EbicsException e) {
			if (e.getReturnCode().toString().startsWith("09")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else if (e.getReturnCode().toString().startsWith("06")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else {
				write_error("Error EBICS during HBP");
				e.printStackTrace();
				
			}
			return;
		}
		
		AuthKeyBank = keyPubAut;
		EncKeyBank = keyPubEnc;
		
		// With result_file "C:\r\res.txt" and a counter starting at 0, the files are res1.txt (enc
		// key), res2.txt (auth key), res3.txt (enc certificate) and res4.txt (auth certificate).
		// res.txt itself lists their paths.
		resultfile_count++;
		String eFile = add_filenumber(result_file, resultfile_count);
		resultfile_count++;
		String aFile = add_filenumber(result_file, resultfile_count);
		resultfile_count++;
		String eFileCert = add_filenumber(result_file, resultfile_count);
		resultfile_count++;
		String aFileCert = add_filenumber(result_file, resultfile_count);

		try {
			if (write_key(eFile, EncKeyBank) != 1) {
				return;
			}

			if (write_key(aFile, AuthKeyBank) != 1) {
				return;
			}
			
			if (write_cert(eFileCert, EbicsBankWithKeys.BankEncCertBytes) != 1) {
				return;
			}

			if (write_cert(aFileCert, EbicsBankWithKeys.BankAutCertBytes) != 1) {
				return;
			}
		} catch (Exception e) {
			write_error("Error Schreiben Keys " + e.toString());
			return;
		}
		
		write_result("BANKENCFILE=" + eFile + "\n" + "BANKAUTHFILE=" + aFile + "\n" + "BANKECERTFILE=" + eFileCert + "\n" + "BANKACERTFILE=" + aFileCert + "\n");
	}

	/**
	 * Sends a lock request through KeyManagement, after setting up the user with authentication,
	 * decryption and signing keys. The signing password here is pw exactly as read from PRIVSIGPW,
	 * not the decrypted variant used by BTU, HVE and HVS.
	 */
	public static void dienst_SPR () {

		ProtocolVersion protocolVersion = ProtocolVersion.getInstance("H005");
		SignatureVersion signatureVersion = SignatureVersion.getInstance("A006");
		X509Certificate certPub = null;
		OrderID orderID = null;
		RSAPublicKey keyPub = null;
		List<X509Certificate> ListCertificates = null;
		ListCertificates = new ArrayList<X509Certificate>();
		
		try {
			certPub = read_cert(cert_file);
		} catch (Exception e) {
			write_error("Error reading certificate");
			return;
		}

		ListCertificates.add(certPub);
		keyPub = (RSAPublicKey) certPub.getPublicKey();

		byte[] keysign = null;
		byte[] keyenc = null;

		try {
			keysign = read_priv_string(priv_sig_file_content, pw);
		} catch (Exception e) {
			write_error("Error reading private sign key");
			return;
		}

		try {
			keyenc = read_priv(priv_enc_file, pwenc);
		} catch (Exception e) {
			write_error("Error reading private enc key");
			return;
		}

		try {
			url = new URL(ebics_url);
		} catch (MalformedURLException e) {

			try {
				url = new URL(ebics_url_http);
			} catch (MalformedURLException ee) {
				ee.printStackTrace();
				String sError = "Error Malformed URL " + ebics_url + " in " + parameter_file;
				write_error(sError);
				return;
			}
		}

		try {
			sslSetupNoCertificates();
		} catch (Exception e) {
			write_error("Error during SSLSetup " + e.toString());
			return;
		}

		EbicsHttpEngineImpl engine = new EbicsHttpEngineImpl();

		bank = new EbicsBankWithKeys(ebics_hostid, url, protocolVersion, null, null);
		partner = new EbicsPartnerImpl(bank, ebics_customerid);
		partner.setNextOrderId(ebics_order_id);
		
		Ebics_PasswordCallback Pwcallback = new Ebics_PasswordCallback();
		Pwcallback.setpw(pw);
		new Ebics_PasswordCallback();
		Pwcallback.setpw(pwenc);

		if (ebics_hostid.equals("x")) {
	    	write_result("ORDERID=1");
			return;
		}

		EbicsUserWithKeys user = new EbicsUserWithKeys();
		user.local_set_userid(ebics_userid);
		user.local_set_partner(partner);
		user.local_set_aut(HexTool.toHex(keyenc), pwenc);
		try {
			user.local_set_dec(HexTool.toHex(keyenc), HexTool.toHex(certPub.getEncoded()), pwenc);
		} catch (CertificateEncodingException e) {
			write_error("Error during Certificate decoding");
			return;
		}
		user.local_set_sign(HexTool.toHex(keysign), pw);
		
		EbicsSession session = new EbicsSession(user, engine);
		session.setProtocolVersion(protocolVersion);
		
	    if (log_file != null && !log_file.isEmpty()) {
		    File logfile = new File(log_file);
			session.setLog(logfile, true);
	    }
		// KeyManagement wraps the configured session. The order ID returned by lockAccess is not
		// reported; success writes only RESULT=OK.
		keyManagement = new KeyManagement(session);
		try {
			try {
				orderID = keyManagement.lockAccess();
			} catch (IOException e) {
				write_error("Error IO sending SPR");
				e.printStackTrace();
				return;
			} catch (EbicsException e) {
				if (e.getReturnCode().toString().startsWith("09")) {
					write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
					return;
				} else if (e.getReturnCode().toString().startsWith("06")) {
					write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
					return;
				} else {
					write_error("Error EBICS in sending SPR");
					e.printStackTrace();
					return;
				}
			}
		} catch (Exception e) {
			write_error("Error in Send SPR" + e.toString());
			return;
		}

		write_result("RESULT=OK");
		return;
	}

	public static void dienst_HPD() {

		ProtocolVersion protocolVersion = ProtocolVersion.getInstance("H005");
		SignatureVersion signatureVersion = SignatureVersion.getInstance("A006");
		
		try {
			url = new URL(ebics_url);
		} catch (MalformedURLException e) {

			try {
				url = new URL(ebics_url_http);
			} catch (MalformedURLException ee) {
				ee.printStackTrace();
				String sError = "Error Malformed URL " + ebics_url + " in " + parameter_file;
				write_error(sError);
				return;
			}
		}

		try {
			sslSetupNoCertificates();
		} catch (Exception e) {
			write_error("Error during SSLSetup " + e.toString());
			return;
		}

		EbicsHttpEngineImpl engine = new EbicsHttpEngineImpl();

		EbicsBankImpl bank = new EbicsBankImpl(ebics_hostid, url, protocolVersion, null, null);
		EbicsPartnerImpl partner = new EbicsPartnerImpl(bank, ebics_customerid);

		write_result("RESULT=OK");
	}

	public static void dienst_HAA () {

		ProtocolVersion protocolVersion = ProtocolVersion.getInstance("H005");
		SignatureVersion signatureVersion = SignatureVersion.getInstance("A006");
		
		try {
			url = new URL(ebics_url);
		} catch (MalformedURLException e) {

			try {
				url = new URL(ebics_url_http);
			} catch (MalformedURLException ee) {
				ee.printStackTrace();
				String sError = "Error Malformed URL " + ebics_url + " in " + parameter_file;
				write_error(sError);
				return;
			}
		}

		try {
			sslSetupNoCertificates();
		} catch (Exception e) {
			write_error("Error during SSLSetup " + e.toString());
			return;
		}

		EbicsHttpEngineImpl engine = new EbicsHttpEngineImpl();

		EbicsBankImpl bank = new EbicsBankImpl(ebics_hostid, url, protocolVersion, null, null);
		EbicsPartnerImpl partner = new EbicsPartnerImpl(bank, ebics_customerid);
		
		write_result("RESULT=OK");
	}
	
	/**
	 * Sends the user's keys to the bank, with 0 selecting INI and any other value selecting HIA.
	 * In both cases the public key comes from the user's certificate file, and the order ID is
	 * written as ORDERID.
	 */
	public static void dienst_INI (int isHIA) {

		ProtocolVersion protocolVersion = ProtocolVersion.getInstance("H005");
		SignatureVersion signatureVersion = SignatureVersion.getInstance("A006");
		X509Certificate certPub = null;
		RSAPublicKey keyPub = null;
		List<X509Certificate> ListCertificates = null;
		ListCertificates = new ArrayList<X509Certificate>();

		try {
			certPub = read_cert(cert_file);
		} catch (Exception e) {
			write_error("Error reading certificate");
			return;
		}

		ListCertificates.add(certPub);
		keyPub = (RSAPublicKey) certPub.getPublicKey();
		byte[] keyenc = null;

		try {
			keyenc = read_priv(priv_enc_file, pwenc);
		} catch (Exception e) {
			write_error("Error reading private enc key");
			return;
		}

		try {
			url = new URL(ebics_url);
		} catch (MalformedURLException e) {

			try {
				url = new URL(ebics_url_http);
			} catch (MalformedURLException ee) {
				ee.printStackTrace();
				String sError = "Error Malformed URL " + ebics_url + " in " + parameter_file;
				write_error(sError);
				return;
			}
		}

		try {
			sslSetupNoCertificates();
		} catch (Exception e) {
			write_error("Error during SSLSetup " + e.toString());
			return;
		}

		EbicsHttpEngineImpl engine = new EbicsHttpEngineImpl();

		bank = new EbicsBankWithKeys(ebics_hostid, url, protocolVersion, null, null);
		partner = new EbicsPartnerImpl(bank, ebics_customerid);
		partner.setNextOrderId(ebics_order_id);
		
        Ebics_PasswordCallback Pwcallback = new Ebics_PasswordCallback();
        Pwcallback.setpw(pw);
        new Ebics_PasswordCallback();
        Pwcallback.setpw(pwenc);

        if (ebics_hostid.equals("x")) {
	    	write_result("ORDERID=1");
			return;
        }

        EbicsUserWithKeys user = new EbicsUserWithKeys();
		user.local_set_userid(ebics_userid);
		user.local_set_partner(partner);
		user.local_set_aut(HexTool.toHex(keyenc), pwenc);
		try {
			user.local_set_dec(HexTool.toHex(keyenc), HexTool.toHex(certPub.getEncoded()), pwenc);
		} catch (CertificateEncodingException e) {
			write_error("Error during Certificate decoding");
			return;
		}

        EbicsSession session = new EbicsSession(user, engine);
	    if (log_file != null && !log_file.isEmpty()) {
		    File logfile = new File(log_file);
			session.setLog(logfile, true);
	    }
		session.setProtocolVersion(protocolVersion);
		keyManagement = new KeyManagement(session);
		// INI sends the public key from the certificate with signature version A006.
		if (isHIA == 0) { // INI
			try {
				try {
					orderID = keyManagement.sendINI(signatureVersion, keyPub, ListCertificates);
				} catch (IOException e) {
					// Unlike most services, an I/O failure here is reported in the result file as
					// RESULT=ERROR instead of in the response file.
					write_result("RESULT=ERROR\nFEHLER=Error IO sending INI " + e.toString());
					return;
				} catch (EbicsException e) {
					if (e.getReturnCode().toString().startsWith("09")) {
						write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
						return;
					} else if (e.getReturnCode().toString().startsWith("06")) {
						write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
						return;
					} else {
						write_error("Error EBICS in sending INI");
						e.printStackTrace();
						return;
					}
				}
			} catch (Exception e) {
				write_error("Error in Send INI " + e.toString());
				return;
			}
			write_result("ORDERID="+orderID.toString());
			return;
		} else { // HIA
			try {
				try {
					// HIA passes the same public key and certificate list both for authentication
					// and for encryption.
					orderID = keyManagement.sendHIA(keyPub, ListCertificates, keyPub, ListCertificates);
				} catch (IOException e) {
					write_result("RESULT=ERROR\nFEHLER=Error IO sending HIA " + e.toString());
					return;
				} catch (EbicsException e) {
					if (e.getReturnCode().toString().startsWith("09")) {
						write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
						return;
					} else if (e.getReturnCode().toString().startsWith("06")) {
						write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
						return;
					} else {
						write_error("Error EBICS in sending HIA");
						e.printStackTrace();
						return;
					}
				}
			} catch (Exception e) {
				write_error("Error in Send HIA " + e.toString());
				return;
			}
			write_result("ORDERID="+orderID.toString());
			return;
		}
	}

	/**
	 * Asks the bank which EBICS versions it supports, using only the URL and host ID, so no keys
	 * or certificates are read. The highest version is written as VERSION.
	 */
	public static void dienst_HEV() {
		
		try {
			sslSetupNoCertificates();
		} catch (Exception e) {
			write_error("Error during SSLSetup " + e.toString());
			return;
		}

		EbicsHttpEngineImpl engine = new EbicsHttpEngineImpl();

		try {
			url = new URL(ebics_url);
		} catch (MalformedURLException e) {

			try {
				url = new URL(ebics_url_http);
			} catch (MalformedURLException ee) {
				ee.printStackTrace();
				String sError = "Error Malformed URL " + ebics_url + " in " + parameter_file;
				write_error(sError);
				return;
			}
		}
		
		try {
			EbicsHEVResponse hev1 = EbicsSession.getEbicsVersions(url, ebics_hostid,
					engine);
			protVersion = hev1.getMaxVersion();
			write_result("VERSION=" + protVersion.toString());
		} catch (Exception e) {
			String sError = "Error HEV:";
			write_error(sError + e.toString());
			return;
		}
	}

	/**
	 * Downloads a file described by service name, message, optional scope, option, container and
	 * date range into DESTFILEPATH, using an account with authentication and decryption keys but
	 * no signing key.
	 */
	public static void dienst_BTD () {
		
		File fileDestination = new File(ebics_filedestinationpath); 
		DateRange datevonbis = null;

		ProtocolVersion protocolVersion = ProtocolVersion.getInstance("H005");
		SignatureVersion signatureVersion = SignatureVersion.getInstance("A006");
		X509Certificate certPub = null;
		OrderID orderID = null;
		RSAPublicKey keyPub = null;
		List<X509Certificate> ListCertificates = null;
		ListCertificates = new ArrayList<X509Certificate>();

		try {
			certPub = read_cert(cert_file);
		} catch (Exception e) {
			write_error("Error reading certificate");
			return;
		}

		ListCertificates.add(certPub);
		keyPub = (RSAPublicKey) certPub.getPublicKey();
		byte[] keyenc = null;

		try {
			keyenc = read_priv(priv_enc_file, pwenc);
		} catch (Exception e) {
			write_error("Error reading private enc key");
			return;
		}

		try {
			url = new URL(ebics_url);
		} catch (MalformedURLException e) {

			try {
				url = new URL(ebics_url_http);
			} catch (MalformedURLException ee) {
				ee.printStackTrace();
				String sError = "Error Malformed URL " + ebics_url + " in " + parameter_file;
				write_error(sError);
				return;
			}
		}

		try {
			sslSetupNoCertificates();
		} catch (Exception e) {
			write_error("Error during SSLSetup " + e.toString());
			return;
		}

		EbicsHttpEngineImpl engine = new EbicsHttpEngineImpl();

		bank = new EbicsBankWithKeys(ebics_hostid, url, protocolVersion, null, null);
		partner = new EbicsPartnerImpl(bank, ebics_customerid);
		partner.setNextOrderId(ebics_order_id);
		
		if (ebics_hostid.equals("x")) {
	    	write_result("ORDERID=1");
			return;
		}

		EbicsUserWithKeys user = new EbicsUserWithKeys();
		user.local_set_userid(ebics_userid);
		user.local_set_partner(partner);
		user.local_set_aut(HexTool.toHex(keyenc), pwenc);
		try {
			user.local_set_dec(HexTool.toHex(keyenc), HexTool.toHex(certPub.getEncoded()), pwenc);
		} catch (CertificateEncodingException e) {
			write_error("Error during Certificate decoding");
			return;
		}

        EbicsSession session = new EbicsSession(user, engine);
		session.setProtocolVersion(protocolVersion);
	    if (log_file != null && !log_file.isEmpty()) {
		    File logfile = new File(log_file);
			session.setLog(logfile, true);
	    }

		final FrenchTransfer transfer = new FrenchTransfer(session);

		// SERVICENAME and MESSAGE are required to build the service type. Scope, option and
		// container are set only when they are non-empty.
		final MessageType messageType	   = new MessageType(ebics_message);
		final RestrictedServiceType serviceType = new RestrictedServiceType(new ServiceNameStringType(ebics_servicename), messageType);
		if (ebics_servicescope != null && !ebics_servicescope.isEmpty()) {
			serviceType.setScope(new ScopeStringType(ebics_servicescope));
		}
		if (ebics_serviceoption != null && !ebics_serviceoption.isEmpty()) {
			serviceType.setServiceOption(new ServiceOptionStringType(ebics_serviceoption));
		}
		if (ebics_container != null && !ebics_container.isEmpty()) {
			serviceType.setContainer(new ContainerFlagType(new ContainerStringType(ebics_container)));
		}
		final BTDOrderParams btdParameters = new BTDOrderParams(serviceType);
		// The date range is added only when both dates are non-empty. A single date is ignored
		// rather than reported as an error.
		if (ebics_vondatum != null && ebics_bisdatum != null && !ebics_vondatum.isEmpty() && !ebics_bisdatum.isEmpty()) {
			XMLDate local_von = new XMLDate(YYMMDD.getInstance(ebics_vondatum));
			XMLDate local_bis = new XMLDate(YYMMDD.getInstance(ebics_bisdatum));
			datevonbis = new DateRange(local_von, local_bis);
			btdParameters.setDateRange(datevonbis);
		}

		FetchTransferState transferState;
        try {
        	// fetch30 starts the download and returns a state. nextChunk must then be called until
        	// it returns false for the transfer to finish.
        	transferState = transfer.fetch30(btdParameters, fileDestination);
		} catch (IOException e) {
			write_error("Error during BTD " + e.toString());
			e.printStackTrace();
			return;
		} catch (EbicsException e) {
			if (e.getReturnCode().toString().startsWith("09")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else if (e.getReturnCode().toString().startsWith("06")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else {
				write_error("Error during BTD " + e.toString());
				e.printStackTrace();
			}
			return;
		}
		
		try {
			// The alive file is rewritten after each chunk that nextChunk reports, so its
			// timestamp tracks download progress.
			while(transfer.nextChunk(transferState))  {    
			    write_alive();
			}
		} catch (IOException e) {
			write_error("Error during BTD " + e.toString());
			e.printStackTrace();
			return;
		} catch (EbicsException e) {
			if (e.getReturnCode().toString().startsWith("09")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else if (e.getReturnCode().toString().startsWith("06")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else {
				write_error("Error during BTD " + e.toString());
				e.printStackTrace();
			}
			return;
		}
		
		// A completed transfer is reported with the destination path only if the file exists.
		// Otherwise the bank is taken to have had no data, and ANTWORT=NODATA is written.
		if (fileDestination.exists()) {
			write_result("RESULT=OK\nANTWORTDATEI=" + fileDestination.getPath());
			return;
		} else {
			write_result("RESULT=OK\nANTWORT=NODATA");
			return;
		}
	}

	/**
	 * Uploads SOURCEFILE with one or two signers. Each signer's password is derived from the
	 * file's SHA-256 and that signer's VERFUEGERID, and the bank's order ID is written on success.
	 */
	public static void dienst_BTU () {

		File fileSource = new File(ebics_filesource); 
		ProtocolVersion protocolVersion = ProtocolVersion.getInstance("H005");
		SignatureVersion signatureVersion = SignatureVersion.getInstance("A006");
		X509Certificate certPub = null;
		X509Certificate certPub2 = null;
		OrderID orderID = null;
		RSAPublicKey keyPub = null;
		String sHash = null;
		List<X509Certificate> ListCertificates = null;
		ListCertificates = new ArrayList<X509Certificate>();
		
		// The hash must be computed first, because decryptPw uses it as part of the key. A
		// different source file gives a different key for the same pwx.
		sHash = calculateSha256(fileSource);
		if (sHash == null) {
			write_error("Error reading source file " + ebics_filesource);
			return;
		}
		// pw2 is derived only when USERID2 is set; otherwise it keeps any value from PRIVSIGPW2.
		pw = decryptPw(pwx, sHash, ebics_verfuegerid);
		if (ebics_userid2 != null && !ebics_userid2.isEmpty()) {
			pw2 = decryptPw(pwx2, sHash, ebics_verfuegerid2);
		}

		try {
			certPub = read_cert(cert_file);
		} catch (Exception e) {
			write_error("Error reading certificate");
			return;
		}

		ListCertificates.add(certPub);
		keyPub = (RSAPublicKey) certPub.getPublicKey();
		
		// The second certificate, signing key and encryption key are each optional here. When
		// USERID2 is set, however, CERTFILE2, PRIVSIGFILECONT2 and PRIVENCFILE2 must be given,
		// because user2 setup below hex-encodes all three.
		if (cert_file2 != null && !cert_file2.isEmpty()) {
			try {
				certPub2 = read_cert(cert_file2);
			} catch (Exception e) {
				write_error("Error reading certificate 2");
				return;
			}
		}

		byte[] keysign = null;
		byte[] keysign2 = null;
		
		try {
			keysign = read_priv_string(priv_sig_file_content, pw);
		} catch (Exception e) {
			write_error("Error reading private sign key");
			return;
		}
		if (priv_sig_file_content2 != null && !priv_sig_file_content2.isEmpty()) {
			try {
				keysign2 = read_priv_string(priv_sig_file_content2, pw2);
			} catch (Exception e) {
				write_error("Error reading private sign key 2");
				return;
			}
		}

		byte[] keyenc = null;
		byte[] keyenc2 = null;
		
		try {
			keyenc = read_priv(priv_enc_file, pwenc);
		} catch (Exception e) {
			write_error("Error reading private enc key");
			return;
		}
		if (priv_enc_file2 != null && !priv_enc_file2.isEmpty()) {
			try {
				keyenc2 = read_priv(priv_enc_file2, pwenc2);
			} catch (Exception e) {
				write_error("Error reading private enc key 2");
				return;
			}
		}

		try {
			url = new URL(ebics_url);
		} catch (MalformedURLException e) {

			try {
				url = new URL(ebics_url_http);
			} catch (MalformedURLException ee) {
				ee.printStackTrace();
				String sError = "Error Malformed URL " + ebics_url + " in " + parameter_file;
				write_error(sError);
				return;
			}
		}

		try {
			sslSetupNoCertificates();
		} catch (Exception e) {
			write_error("Error during SSLSetup " + e.toString());
			return;
		}

		EbicsHttpEngineImpl engine = new EbicsHttpEngineImpl();

		bank = new EbicsBankWithKeys(ebics_hostid, url, protocolVersion, null, null);
		partner = new EbicsPartnerImpl(bank, ebics_customerid);
		partner.setNextOrderId(ebics_order_id);
		
		if (ebics_hostid.equals("x")) {
	    	write_result("ORDERID=1");
			return;
		}

		EbicsUserWithKeys user2 = null;
		EbicsUserWithKeys user = new EbicsUserWithKeys();
		user.local_set_userid(ebics_userid);
		user.local_set_partner(partner);
		user.local_set_aut(HexTool.toHex(keyenc), pwenc);
		try {
			user.local_set_dec(HexTool.toHex(keyenc), HexTool.toHex(certPub.getEncoded()), pwenc);
		} catch (CertificateEncodingException e) {
			write_error("Error during Certificate decoding");
			return;
		}
		user.local_set_sign(HexTool.toHex(keysign), pw);
		// The second user shares the partner with the first but has its own IDs, keys and
		// passwords. It only signs, and the session is still opened for the first user.
		if (ebics_userid2 != null && !ebics_userid2.isEmpty()) {
			user2                            = new EbicsUserWithKeys();
			user2.local_set_userid(ebics_userid2);
			user2.local_set_partner(partner);
			user2.local_set_aut(HexTool.toHex(keyenc2), pwenc2);
			try {
				user2.local_set_dec(HexTool.toHex(keyenc2), HexTool.toHex(certPub2.getEncoded()), pwenc2);
			} catch (CertificateEncodingException e) {
				write_error("Error during Certificate decoding");
				return;
			}
			user2.local_set_sign(HexTool.toHex(keysign2), pw2);
		}

		EbicsSession session = new EbicsSession(user, engine);
		session.setProtocolVersion(protocolVersion);
	    if (log_file != null && !log_file.isEmpty()) {
		    File logfile = new File(log_file);
			session.setLog(logfile, true);
	    }

		final FrenchTransfer transfer = new FrenchTransfer(session);

		final MessageType messageType	   = new MessageType(ebics_message);
		final RestrictedServiceType serviceType = new RestrictedServiceType(new ServiceNameStringType(ebics_servicename), messageType);
		if (ebics_servicescope != null && !ebics_servicescope.isEmpty()) {
			serviceType.setScope(new ScopeStringType(ebics_servicescope));
		}
		if (ebics_serviceoption != null && !ebics_serviceoption.isEmpty()) {
			serviceType.setServiceOption(new ServiceOptionStringType(ebics_serviceoption));
		}
		if (ebics_container != null && !ebics_container.isEmpty()) {
			serviceType.setContainer(new ContainerFlagType(new ContainerStringType(ebics_container)));
		}
		final BTUOrderParams btuParameters = new BTUOrderParams(serviceType);

		SendTransferState transferState;
        try {
        	// Exactly "YES" (case-sensitive) sends the file with no signing users and the trailing
        	// flag set to true. Any other value, or none, attaches signatures from user alone or
        	// from user and user2.
        	if (ebics_onlytransport != null && ebics_onlytransport.equals("YES")) {
            	transferState = transfer.sendFile30(new FileContentFactory(fileSource), null, serviceType, null, true, null);
        	} else {
        		if (user2 != null) {
                	transferState = transfer.sendFile30(new FileContentFactory(fileSource), null, serviceType, new EbicsBusinessUser[]{user, user2}, false, null);
        		} else {
                	transferState = transfer.sendFile30(new FileContentFactory(fileSource), null, serviceType, new EbicsBusinessUser[]{user}, false, null);
        		}
        	}
		} catch (IOException e) {
			write_error("Error during BTU " + e.toString());
			e.printStackTrace();
			return;
		} catch (EbicsException e) {
			if (e.getReturnCode().toString().startsWith("09")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else if (e.getReturnCode().toString().startsWith("06")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else {
				write_error("Error during BTU " + e.toString());
				e.printStackTrace();
			}
			return;
		}
		
		try {
			// nextChunk is called until it returns false; upload progress does not touch the alive
			// file.
			while(transfer.nextChunk(transferState))  {    
			}
		} catch (IOException e) {
			write_error("Error during BTU " + e.toString());
			e.printStackTrace();
			return;
		} catch (EbicsException e) {
			if (e.getReturnCode().toString().startsWith("09")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else if (e.getReturnCode().toString().startsWith("06")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else {
				write_error("Error during BTU " + e.toString());
				e.printStackTrace();
			}
			return;
		}
		
        // A missing or empty order ID after a completed transfer is reported as RESULT=ERROR
        // without a message.
        if (transferState.getOrderID() != null && !transferState.getOrderID().toString().isEmpty()) {
			write_result("RESULT=OK\nORDERID=" + transferState.getOrderID().toString());
        } else {
    		write_result("RESULT=ERROR");
        }
        return;
	}

	/**
	 * Adds a signature to an existing order given by PARTNERID, ORDERIDSTR and HASH, and reports
	 * the order ID returned by sign.
	 */
	public static void dienst_HVE() {

		ProtocolVersion protocolVersion = ProtocolVersion.getInstance("H005");
		SignatureVersion signatureVersion = SignatureVersion.getInstance("A006");
		X509Certificate certPub = null;
		X509Certificate certPub2 = null;
		OrderID orderID = null;
		PartnerID partnerID = null;
		RSAPublicKey keyPub = null;
		String sHash = null;
		List<X509Certificate> ListCertificates = null;
		ListCertificates = new ArrayList<X509Certificate>();
		
		// The HASH parameter serves two roles: its text is the decryptPw key input here, and its
		// Base64-decoded bytes are the hash that is signed below.
		pw = decryptPw(pwx, ebics_hash, ebics_verfuegerid);

		try {
			certPub = read_cert(cert_file);
		} catch (Exception e) {
			write_error("Error reading certificate");
			return;
		}

		ListCertificates.add(certPub);
		keyPub = (RSAPublicKey) certPub.getPublicKey();

		byte[] keysign = null;
		byte[] keyenc = null;

		try {
			keysign = read_priv_string(priv_sig_file_content, pw);
		} catch (Exception e) {
			write_error("Error reading private sign key");
			return;
		}

		try {
			keyenc = read_priv(priv_enc_file, pwenc);
		} catch (Exception e) {
			write_error("Error reading private enc key");
			return;
		}

		try {
			url = new URL(ebics_url);
		} catch (MalformedURLException e) {

			try {
				url = new URL(ebics_url_http);
			} catch (MalformedURLException ee) {
				ee.printStackTrace();
				String sError = "Error Malformed URL " + ebics_url + " in " + parameter_file;
				write_error(sError);
				return;
			}
		}

		try {
			sslSetupNoCertificates();
		} catch (Exception e) {
			write_error("Error during SSLSetup " + e.toString());
			return;
		}

		EbicsHttpEngineImpl engine = new EbicsHttpEngineImpl();

		// No setNextOrderId call here, since the order already exists and is addressed by
		// ORDERIDSTR.
		bank = new EbicsBankWithKeys(ebics_hostid, url, protocolVersion, null, null);
		partner = new EbicsPartnerImpl(bank, ebics_customerid);
		
		if (ebics_hostid.equals("x")) {
	    	write_result("ORDERID=1");
			return;
		}

		EbicsUserWithKeys user = new EbicsUserWithKeys();
		user.local_set_userid(ebics_userid);
		user.local_set_partner(partner);
		user.local_set_aut(HexTool.toHex(keyenc), pwenc);
		try {
			user.local_set_dec(HexTool.toHex(keyenc), HexTool.toHex(certPub.getEncoded()), pwenc);
		} catch (CertificateEncodingException e) {
			write_error("Error during Certificate decoding");
			return;
		}
		user.local_set_sign(HexTool.toHex(keysign), pw);

		EbicsSession session = new EbicsSession(user, engine);
		session.setProtocolVersion(protocolVersion);
	    if (log_file != null && !log_file.isEmpty()) {
		    File logfile = new File(log_file);
			session.setLog(logfile, true);
	    }

		final DistributedSignature transfer = new DistributedSignature(session);

		final MessageType messageType	   = new MessageType(ebics_message);
		final RestrictedServiceType serviceType = new RestrictedServiceType(new ServiceNameStringType(ebics_servicename), messageType);
		if (ebics_servicescope != null && !ebics_servicescope.isEmpty()) {
			serviceType.setScope(new ScopeStringType(ebics_servicescope));
		}
		if (ebics_serviceoption != null && !ebics_serviceoption.isEmpty()) {
			serviceType.setServiceOption(new ServiceOptionStringType(ebics_serviceoption));
		}
		if (ebics_container != null && !ebics_container.isEmpty()) {
			serviceType.setContainer(new ContainerFlagType(new ContainerStringType(ebics_container)));
		}
		final BTUOrderParams btuParameters = new BTUOrderParams(serviceType);

		// HASH must be valid Base64; otherwise decode throws IllegalArgumentException, which is
		// neither IOException nor EbicsException and so leaves the method uncaught.
		try {
			partnerID = new PartnerID(ebics_customerid);
			OrderID old_orderID = new OrderID(ebics_order_id_str);
			byte[] hashbytes = Base64.getDecoder().decode(ebics_hash);
			orderID = transfer.sign(partnerID, serviceType, old_orderID, hashbytes);
		} catch (IOException e) {
			write_error("Error during HVE " + e.toString());
			e.printStackTrace();
			return;
		} catch (EbicsException e) {
			if (e.getReturnCode().toString().startsWith("09")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else if (e.getReturnCode().toString().startsWith("06")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else {
				write_error("Error during HVE " + e.toString());
				e.printStackTrace();
			}
			return;
		}
		
        if (orderID != null && !orderID.toString().isEmpty()) {
			write_result("RESULT=OK\nORDERID=" + orderID.toString());
        } else {
    		write_result("RESULT=ERROR");
        }
        return;
	}

	/**
	 * Same setup as dienst_HVE, including the password derived from HASH, but calls cancel instead
	 * of sign for the order given by ORDERIDSTR.
	 */
	public static void dienst_HVS() {

		ProtocolVersion protocolVersion = ProtocolVersion.getInstance("H005");
		SignatureVersion signatureVersion = SignatureVersion.getInstance("A006");
		X509Certificate certPub = null;
		X509Certificate certPub2 = null;
		OrderID orderID = null;
		PartnerID partnerID = null;
		RSAPublicKey keyPub = null;
		String sHash = null;
		List<X509Certificate> ListCertificates = null;
		ListCertificates = new ArrayList<X509Certificate>();
		
		pw = decryptPw(pwx, ebics_hash, ebics_verfuegerid);

		try {
			certPub = read_cert(cert_file);
		} catch (Exception e) {
			write_error("Error reading certificate");
			return;
		}

		ListCertificates.add(certPub);
		keyPub = (RSAPublicKey) certPub.getPublicKey();

		byte[] keysign = null;
		byte[] keyenc = null;

		try {
			keysign = read_priv_string(priv_sig_file_content, pw);
		} catch (Exception e) {
			write_error("Error reading private sign key");
			return;
		}

		try {
			keyenc = read_priv(priv_enc_file, pwenc);
		} catch (Exception e) {
			write_error("Error reading private enc key");
			return;
		}

		try {
			url = new URL(ebics_url);
		} catch (MalformedURLException e) {

			try {
				url = new URL(ebics_url_http);
			} catch (MalformedURLException ee) {
				ee.printStackTrace();
				String sError = "Error Malformed URL " + ebics_url + " in " + parameter_file;
				write_error(sError);
				return;
			}
		}

		try {
			sslSetupNoCertificates();
		} catch (Exception e) {
			write_error("Error during SSLSetup " + e.toString());
			return;
		}

		EbicsHttpEngineImpl engine = new EbicsHttpEngineImpl();

		bank = new EbicsBankWithKeys(ebics_hostid, url, protocolVersion, null, null);
		partner = new EbicsPartnerImpl(bank, ebics_customerid);
		
		if (ebics_hostid.equals("x")) {
	    	write_result("ORDERID=1");
			return;
		}

		EbicsUserWithKeys user = new EbicsUserWithKeys();
		user.local_set_userid(ebics_userid);
		user.local_set_partner(partner);
		user.local_set_aut(HexTool.toHex(keyenc), pwenc);
		try {
			user.local_set_dec(HexTool.toHex(keyenc), HexTool.toHex(certPub.getEncoded()), pwenc);
		} catch (CertificateEncodingException e) {
			write_error("Error during Certificate decoding");
			return;
		}
		user.local_set_sign(HexTool.toHex(keysign), pw);

		EbicsSession session = new EbicsSession(user, engine);
		session.setProtocolVersion(protocolVersion);
	    if (log_file != null && !log_file.isEmpty()) {
		    File logfile = new File(log_file);
			session.setLog(logfile, true);
	    }

		final DistributedSignature transfer = new DistributedSignature(session);

		final MessageType messageType	   = new MessageType(ebics_message);
		final RestrictedServiceType serviceType = new RestrictedServiceType(new ServiceNameStringType(ebics_servicename), messageType);
		if (ebics_servicescope != null && !ebics_servicescope.isEmpty()) {
			serviceType.setScope(new ScopeStringType(ebics_servicescope));
		}
		if (ebics_serviceoption != null && !ebics_serviceoption.isEmpty()) {
			serviceType.setServiceOption(new ServiceOptionStringType(ebics_serviceoption));
		}
		if (ebics_container != null && !ebics_container.isEmpty()) {
			serviceType.setContainer(new ContainerFlagType(new ContainerStringType(ebics_container)));
		}
		final BTUOrderParams btuParameters = new BTUOrderParams(serviceType);

		try {
			partnerID = new PartnerID(ebics_customerid);
			OrderID old_orderID = new OrderID(ebics_order_id_str);
			byte[] hashbytes = Base64.getDecoder().decode(ebics_hash);
			orderID = transfer.cancel(partnerID, serviceType, old_orderID, hashbytes);
		} catch (IOException e) {
			write_error("Error during HVS " + e.toString());
			e.printStackTrace();
			return;
		} catch (EbicsException e) {
			if (e.getReturnCode().toString().startsWith("09")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else if (e.getReturnCode().toString().startsWith("06")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else {
				write_error("Error during HVS " + e.toString());
				e.printStackTrace();
			}
			return;
		}
		
        if (orderID != null && !orderID.toString().isEmpty()) {
			write_result("RESULT=OK\nORDERID=" + orderID.toString());
        } else {
    		write_result("RESULT=ERROR");
        }
        return;
	}


	public static void dienst_HAC() {

		File fileDestination = new File(ebics_filedestinationpath); 
		
		ProtocolVersion protocolVersion = ProtocolVersion.getInstance("H005");
		SignatureVersion signatureVersion = SignatureVersion.getInstance("A006");
		X509Certificate certPub = null;
		OrderID orderID = null;
		YYMMDD localvon = null;
		YYMMDD localbis = null;
		RSAPublicKey keyPub = null;
		List<X509Certificate> ListCertificates = null;
		ListCertificates = new ArrayList<X509Certificate>();
		
		try {
			certPub = read_cert(cert_file);
		} catch (Exception e) {
			write_error("Error reading certificate");
			return;
		}

		ListCertificates.add(certPub);
		keyPub = (RSAPublicKey) certPub.getPublicKey();
		byte[] keyenc = null;

		try {
			keyenc = read_priv(priv_enc_file, pwenc);
		} catch (Exception e) {
			write_error("Error reading private enc key");
			return;
		}

		try {
			url = new URL(ebics_url);
		} catch (MalformedURLException e) {

			try {
				url = new URL(ebics_url_http);
			} catch (MalformedURLException ee) {
				ee.printStackTrace();
				String sError = "Error Malformed URL " + ebics_url + " in " + parameter_file;
				write_error(sError);
				return;
			}
		}

		try {
			sslSetupNoCertificates();
		} catch (Exception e) {
			write_error("Error during SSLSetup " + e.toString());
			return;
		}

		EbicsHttpEngineImpl engine = new EbicsHttpEngineImpl();

		bank = new EbicsBankWithKeys(ebics_hostid, url, protocolVersion, null, null);
		partner = new EbicsPartnerImpl(bank, ebics_customerid);
		partner.setNextOrderId(ebics_order_id);
		
		if (ebics_hostid.equals("")) {
	    	write_result("ORDERID=1");
			return;
	      }
		
		EbicsUserWithKeys user = new EbicsUserWithKeys();
		user.local_set_userid(ebics_userid);
		user.local_set_partner(partner);
		user.local_set_aut(HexTool.toHex(keyenc), pwenc);
		try {
			user.local_set_dec(HexTool.toHex(keyenc), HexTool.toHex(certPub.getEncoded()), pwenc);
		} catch (CertificateEncodingException e) {
			write_error("Error during Certificate decoding");
			return;
		}

	    
        EbicsSession session = new EbicsSession(user, engine);
		session.setProtocolVersion(protocolVersion);
	    if (log_file != null && !log_file.isEmpty()) {
		    File logfile = new File(log_file);
			session.setLog(logfile, true);
	    }
		if (ebics_vondatum != null && ebics_bisdatum != null && !ebics_vondatum.isEmpty() && !ebics_bisdatum.isEmpty()) {
			localvon = YYMMDD.getInstance(ebics_vondatum);
			localbis = YYMMDD.getInstance(ebics_bisdatum);
		}
		
		final FrenchTransfer transfer = new FrenchTransfer(session);

		FetchTransferState transferState;

		try {
			// Downloads order type HAC with the optional date range; localvon and localbis stay
			// null when either date is missing.
			transferState = transfer.fetchFile(new OrderType("HAC"), localvon, localbis, fileDestination);
		} catch (IOException e) {
			write_error("Error during HAC " + e.toString());
			e.printStackTrace();
			return;
		} catch (EbicsException e) {
			if (e.getReturnCode().toString().startsWith("09")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else if (e.getReturnCode().toString().startsWith("06")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else {
				write_error("Error during HAC " + e.toString());
				e.printStackTrace();
			}
			return;
		}
		
		try {
			while(transfer.nextChunk(transferState))  {    
		    }
		} catch (IOException e) {
			write_error("Error during HAC " + e.toString());
			e.printStackTrace();
			return;
		} catch (EbicsException e) {
			if (e.getReturnCode().toString().startsWith("09")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else if (e.getReturnCode().toString().startsWith("06")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else {
				write_error("Error during HAC " + e.toString());
				e.printStackTrace();
			}
			return;
		}
		
		if (fileDestination.exists()) {
			write_result("RESULT=OK\nANTWORTDATEI=" + fileDestination.getPath());
			return;
		} else {
			write_result("RESULT=OK\nANTWORT=NODATA");
			return;
		}
	}

	/**
	 * Requests the detailed overview from DistributedSignature and writes its toString text to
	 * DESTFILEPATH. sDienst is used only in error messages.
	 */
	public static void dienst_HVZ(String sDienst) {

		File fileDestination = new File(ebics_filedestinationpath);

		ProtocolVersion protocolVersion = ProtocolVersion.getInstance("H005");
		SignatureVersion signatureVersion = SignatureVersion.getInstance("A006");
		X509Certificate certPub = null;
		X509Certificate BankEncCert = null;
		X509Certificate BankAutCert = null;
		OrderID orderID = null;
		YYMMDD localvon = null;
		YYMMDD localbis = null;
		HVZResponseOrderData orderdata = null;
		RSAPublicKey keyPub = null;
		List<X509Certificate> ListCertificates = null;
		ListCertificates = new ArrayList<X509Certificate>();
		
		try {
			certPub = read_cert(cert_file);
		} catch (Exception e) {
			write_error("Error reading certificate");
			return;
		}

		ListCertificates.add(certPub);
		keyPub = (RSAPublicKey) certPub.getPublicKey();
		byte[] keyenc = null;

		try {
			keyenc = read_priv(priv_enc_file, pwenc);
		} catch (Exception e) {
			write_error("Error reading private enc key");
			return;
		}

		// The bank certificate files are optional, but any file that is named must parse.
		if (bankenc_file != null && !bankenc_file.isEmpty()) {
			try {
				BankEncCert = read_cert(bankenc_file);
			} catch (Exception e) {
				write_error("Error reading bank certificate");
				return;
			}
		}
		if (bankaut_file != null && !bankaut_file.isEmpty()) {
			try {
				BankAutCert = read_cert(bankaut_file);
			} catch (Exception e) {
				write_error("Error reading bank certificate");
				return;
			}
		}

		try {
			url = new URL(ebics_url);
		} catch (MalformedURLException e) {

			try {
				url = new URL(ebics_url_http);
			} catch (MalformedURLException ee) {
				ee.printStackTrace();
				String sError = "Error Malformed URL " + ebics_url + " in " + parameter_file;
				write_error(sError);
				return;
			}
		}

		try {
			sslSetupNoCertificates();
		} catch (Exception e) {
			write_error("Error during SSLSetup " + e.toString());
			return;
		}

		EbicsHttpEngineImpl engine = new EbicsHttpEngineImpl();

		bank = new EbicsBankWithKeys(ebics_hostid, url, protocolVersion, null, null);
		// The bank certificates are handed to the bank object only when both were read; a single
		// one is silently ignored.
		if (BankAutCert != null && BankEncCert != null) {
			try {
				bank.local_set_aut_cert(HexTool.toHex(BankAutCert.getEncoded()));
			} catch (Exception e) {
				write_error("Error during Bank setup");
				return;
			}
			try {
				bank.local_set_enc_cert(HexTool.toHex(BankEncCert.getEncoded()));
			} catch (Exception e) {
				write_error("Error during Bank setup");
				return;
			}
		}
		partner = new EbicsPartnerImpl(bank, ebics_customerid);
		partner.setNextOrderId(ebics_order_id);
		
		if (ebics_hostid.equals("x")) {
	    	write_result("ORDERID=1");
			return;
		}

		EbicsUserWithKeys user = new EbicsUserWithKeys();
		user.local_set_userid(ebics_userid);
		user.local_set_partner(partner);
		user.local_set_aut(HexTool.toHex(keyenc), pwenc);
		try {
			user.local_set_dec(HexTool.toHex(keyenc), HexTool.toHex(certPub.getEncoded()), pwenc);
		} catch (CertificateEncodingException e) {
			write_error("Error during Certificate decoding");
			return;
		}

		EbicsSession session = new EbicsSession(user, engine);
		session.setProtocolVersion(protocolVersion);
	    if (log_file != null && !log_file.isEmpty()) {
		    File logfile = new File(log_file);
			session.setLog(logfile, true);
	    }
		if (ebics_vondatum != null && ebics_bisdatum != null && !ebics_vondatum.isEmpty() && !ebics_bisdatum.isEmpty()) {
			localvon = YYMMDD.getInstance(ebics_vondatum);
			localbis = YYMMDD.getInstance(ebics_bisdatum);
		}
		
		final DistributedSignature transfer = new DistributedSignature(session);

		try {
			// A null argument is passed to getDetailedOverview, so no order-specific filter is
			// given from this code.
			orderdata = transfer.getDetailedOverview(null);
		} catch (IOException e) {
			write_error("Error during " + sDienst + " " + e.toString());
			e.printStackTrace();
			return;
		} catch (EbicsException e) {
			if (e.getReturnCode().toString().startsWith("09")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else if (e.getReturnCode().toString().startsWith("06")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else {
				write_error("Error during " + sDienst + " " + e.toString());
				e.printStackTrace();
			}
			return;
		}
		
		// A null overview is reported as NODATA. Otherwise the destination file is overwritten
		// with the text.
		if (orderdata != null) {
			String sOrderData = orderdata.toString();
			try (BufferedWriter writer = new BufferedWriter(new FileWriter(fileDestination.getPath()))) {
				writer.write(sOrderData);
			} catch (IOException e) {
				write_error("Error during " + sDienst + " " + e.toString());
				e.printStackTrace();
				return;
			}
			write_result("RESULT=OK\nANTWORTDATEI=" + fileDestination.getPath());
			return;
		} else {
			write_result("RESULT=OK\nANTWORT=NODATA");
			return;
		}
	}

	/**
	 * Generic download for an order type named by sDienst (HAC, HPD, HAA, HKD and HTD are routed
	 * here). It uses the same setup as dienst_HVZ and the same chunk loop and NODATA rule as
	 * dienst_BTD.
	 */
	public static void dienst_allgemein(String sDienst) {
		
		File fileDestination = new File(ebics_filedestinationpath); 
		
		ProtocolVersion protocolVersion = ProtocolVersion.getInstance("H005");
		SignatureVersion signatureVersion = SignatureVersion.getInstance("A006");
		X509Certificate certPub = null;
		X509Certificate BankEncCert = null;
		X509Certificate BankAutCert = null;
		OrderID orderID = null;
		YYMMDD localvon = null;
		YYMMDD localbis = null;
		RSAPublicKey keyPub = null;
		List<X509Certificate> ListCertificates = null;
		ListCertificates = new ArrayList<X509Certificate>();
		
		try {
			certPub = read_cert(cert_file);
		} catch (Exception e) {
			write_error("Error reading certificate");
			return;
		}

		ListCertificates.add(certPub);
		keyPub = (RSAPublicKey) certPub.getPublicKey();
		byte[] keyenc = null;

		try {
			keyenc = read_priv(priv_enc_file, pwenc);
		} catch (Exception e) {
			write_error("Error reading private enc key");
			return;
		}

		if (bankenc_file != null && !bankenc_file.isEmpty()) {
			try {
				BankEncCert = read_cert(bankenc_file);
			} catch (Exception e) {
				write_error("Error reading bank certificate");
				return;
			}
		}
		if (bankaut_file != null && !bankaut_file.isEmpty()) {
			try {
				BankAutCert = read_cert(bankaut_file);
			} catch (Exception e) {
				write_error("Error reading bank certificate");
				return;
			}
		}

		try {
			url = new URL(ebics_url);
		} catch (MalformedURLException e) {

			try {
				url = new URL(ebics_url_http);
			} catch (MalformedURLException ee) {
				ee.printStackTrace();
				String sError = "Error Malformed URL " + ebics_url + " in " + parameter_file;
				write_error(sError);
				return;
			}
		}

		try {
			sslSetupNoCertificates();
		} catch (Exception e) {
			write_error("Error during SSLSetup " + e.toString());
			return;
		}

		EbicsHttpEngineImpl engine = new EbicsHttpEngineImpl();

		bank = new EbicsBankWithKeys(ebics_hostid, url, protocolVersion, null, null);
		if (BankAutCert != null && BankEncCert != null) {
			try {
				bank.local_set_aut_cert(HexTool.toHex(BankAutCert.getEncoded()));
			} catch (Exception e) {
				write_error("Error during Bank setup");
				return;
			}
			try {
				bank.local_set_enc_cert(HexTool.toHex(BankEncCert.getEncoded()));
			} catch (Exception e) {
				write_error("Error during Bank setup");
				return;
			}
		}
		partner = new EbicsPartnerImpl(bank, ebics_customerid);
		partner.setNextOrderId(ebics_order_id);
		
		if (ebics_hostid.equals("x")) {
	    	write_result("ORDERID=1");
			return;
		}

		EbicsUserWithKeys user = new EbicsUserWithKeys();
		user.local_set_userid(ebics_userid);
		user.local_set_partner(partner);
		user.local_set_aut(HexTool.toHex(keyenc), pwenc);
		try {
			user.local_set_dec(HexTool.toHex(keyenc), HexTool.toHex(certPub.getEncoded()), pwenc);
		} catch (CertificateEncodingException e) {
			write_error("Error during Certificate decoding");
			return;
		}

		EbicsSession session = new EbicsSession(user, engine);
		session.setProtocolVersion(protocolVersion);
	    if (log_file != null && !log_file.isEmpty()) {
		    File logfile = new File(log_file);
			session.setLog(logfile, true);
	    }
		if (ebics_vondatum != null && ebics_bisdatum != null && !ebics_vondatum.isEmpty() && !ebics_bisdatum.isEmpty()) {
			localvon = YYMMDD.getInstance(ebics_vondatum);
			localbis = YYMMDD.getInstance(ebics_bisdatum);
		}
		
		final FrenchTransfer transfer = new FrenchTransfer(session);

		FetchTransferState transferState;

		try {
			// The order type string is sDienst exactly as dispatched, and the date range applies
			// only when both dates were given.
			transferState = transfer.fetchFile(new OrderType(sDienst), localvon, localbis, fileDestination);
		} catch (IOException e) {
			write_error("Error during " + sDienst + " " + e.toString());
			e.printStackTrace();
			return;
		} catch (EbicsException e) {
			if (e.getReturnCode().toString().startsWith("09")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else if (e.getReturnCode().toString().startsWith("06")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else {
				write_error("Error during " + sDienst + " " + e.toString());
				e.printStackTrace();
			}
			return;
		}
		
		try {
			while(transfer.nextChunk(transferState))  {    
		    }
		} catch (IOException e) {
			write_error("Error during " + sDienst + " " + e.toString());
			e.printStackTrace();
			return;
		} catch (EbicsException e) {
			if (e.getReturnCode().toString().startsWith("09")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else if (e.getReturnCode().toString().startsWith("06")) {
				write_result("RESULT=ERROR\nFEHLER=" + e.getMessage().toString());
			} else {
				write_error("Error during " + sDienst + " " + e.toString());
				e.printStackTrace();
			}
			return;
		}
		
		if (fileDestination.exists()) {
			write_result("RESULT=OK\nANTWORTDATEI=" + fileDestination.getPath());
			return;
		} else {
			write_result("RESULT=OK\nANTWORT=NODATA");
			return;
		}
	}

	/**
	 * Drives one run: initialise shared state, read parameters, configure the proxy, and then call
	 * at most one service method.
	 */
	public static void start_dfu() {

		// Must be set before read_parameter, which wraps it with the two constants to form the
		// analyse_tivoli key tail.
		tivoli_log = "F9uz";		 // Initial value for Tivoli
		
		resultfile_count = 0;
		// calling function for reading parameters 
		function_count = read_parameter();
        // The proxy host and port are passed as system properties named for EbicsHttpEngineImpl.
        // PROXYPORT applies only when PROXY is also set.
        if (proxystring != null && !proxystring.isEmpty()) {
            System.setProperty("de.businesslogics.ebics.client.EbicsHttpEngineImpl.proxyHost", proxystring);
            if (proxyport != null && !proxyport.isEmpty()) {
                System.setProperty("de.businesslogics.ebics.client.EbicsHttpEngineImpl.proxyPort", proxyport);
            }
            if (proxyuser != null && !proxyuser.isEmpty()) {
	            // The Authenticator is installed only when both user and password are non-empty;
	            // it is JVM-wide and answers every authentication request with these credentials.
	            if (proxypw != null && !proxypw.isEmpty()) {
	                Authenticator.setDefault(new Authenticator() {
	                    protected PasswordAuthentication getPasswordAuthentication() {
	                        return new PasswordAuthentication(proxyuser, proxypw.toCharArray());
	                    }
	                });
	            }
            }
        }
		
		// The alive file is written before the service starts. An unknown DIENST value matches no
		// branch, so neither a result nor an error is written.
		if (function_count > 0) {
			write_alive();
			if (ebics_dienst.equals("HEV")) { dienst_HEV(); }
			if (ebics_dienst.equals("INI")) { dienst_INI(0); }
			if (ebics_dienst.equals("HIA")) { dienst_INI(1); }
			if (ebics_dienst.equals("HPB")) { dienst_HPB(); }
			if (ebics_dienst.equals("SPR")) { dienst_SPR(); }
			if (ebics_dienst.equals("BTD")) { dienst_BTD(); }
			if (ebics_dienst.equals("HVZ")) { dienst_HVZ("HVZ"); }
			if (ebics_dienst.equals("HVE")) { dienst_HVE(); }
			if (ebics_dienst.equals("HVS")) { dienst_HVS(); }
			// HAC, HPD and HAA are sent through dienst_allgemein with their order type names
			// rather than to the same-named methods.
			if (ebics_dienst.equals("HAC")) { dienst_allgemein("HAC"); }
			if (ebics_dienst.equals("BTU")) { dienst_BTU(); }
			if (ebics_dienst.equals("HPD")) { dienst_allgemein("HPD"); }
			if (ebics_dienst.equals("HAA")) { dienst_allgemein("HAA"); }
			if (ebics_dienst.equals("HKD")) { dienst_allgemein("HKD"); }
			if (ebics_dienst.equals("HTD")) { dienst_allgemein("HTD"); }
		} else {
			String sError = "Error reading parameter file " + parameter_file;
			write_error(sError);
		}
	}
	
	/**
	 * All three arguments are required: parameter file, response file, and the Base64 key material
	 * for analyse_tivoli. With fewer, the program exits without writing anything; with two,
	 * response_file is set but unused.
	 */
	public static void main(String[] args) {
		if (args.length > 0) {
			parameter_file = args[0];
		    if (args.length > 1) {
				response_file = args[1];
			    if (args.length > 2) {
			    	aes_key_64 = args[2];
					start_dfu();
			    }
		    }		
		}
	}
}
