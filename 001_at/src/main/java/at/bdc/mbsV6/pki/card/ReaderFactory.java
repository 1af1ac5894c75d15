/*
 * Holds the native entry points for reader scanning, PIN change and getting or releasing a Reader,
 * and loads their library once, when the class initializes. The static block finds the directory
 * of this class's jar, hashes cardlib/mbscsp20.dll there with SHA-256, and calls System.load only
 * if the Base64 digest matches the manifest's SHA-256-Digest attribute for mbscsp20.dll.
 * Exceptions are logged and swallowed, so without the library the native methods throw
 * UnsatisfiedLinkError when called.
 */
package at.bdc.mbsV6.pki.card;

import at.bdc.mbsV6.exceptions.MBSException;
import at.bdc.mbsV6.helper.Base64Codec;
import at.bdc.mbsV6.helper.Logger;
import at.bdc.mbsV6.helper.UrlDecoder;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.FileLocator;

public class ReaderFactory {

	private ReaderFactory() {
	}

	public static native void readerScan() throws MBSException;

	public static native void changePIN() throws MBSException;

	public static native Reader getReader();

	public static native int releaseInstance(Reader aReader);

	// Locates the native card library and loads it if its digest matches the manifest entry
	static {

		Logger logger = Logger.getInstance();
		try {
			logger.log("class ReaderFactory: constructor", 2);

			// Get the location of this class
			Class clazz = ReaderFactory.class;
			URL url = clazz.getResource(clazz.getSimpleName() + ".class");
			String sClassPath = url.toString();

			logger.log("class ReaderFactory: sClassPath:" + sClassPath, 2);

			boolean bEclipse = false;

			// Inside an OSGi bundle, the class URL uses the bundleresource scheme, so the bundle's
			// /lib entry is resolved to a file URL through FileLocator and used as the base path.
			if (sClassPath.indexOf("bundleresource:") >= 0) {
				bEclipse = true;

				logger.log("class ReaderFactory: " + "file:" + url.getFile() + ", " + "host:" + url.getHost() + ", " + "path:" + url.getPath() + ", " + "Protocol:" + url.getProtocol(), 2);

				String sLibUrl = url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + "/lib";

				url = new URL(sLibUrl);
				sClassPath = FileLocator.toFileURL(url).toString();

				logger.log("class ReaderFactory: constructor" + ": path:" + sClassPath, 2);
			}

			String sName = "/" + clazz.getName().replace('.', '/');
			logger.log("class ReaderFactory: sName:" + sName, 2);

			// Trim the class name from the path

			String sPath = sClassPath;
			// Example: jar:file:/opt/app/x.jar!/at/bdc/mbsV6/pki/card/ReaderFactory.class is cut
			// to jar:file:/opt/app/x.jar!, then to /opt/app/x.jar!, then to /opt/app, which gives
			// /opt/app/cardlib/mbscsp20.dll.
			int iNameIndex = sPath.indexOf(sName);

			if (iNameIndex >= 0) {
				sPath = sPath.substring(0, iNameIndex);
			}

			logger.log("class ReaderFactory: sPath:" + sPath, 2);

			// strip file part from the url

			int iFileIndex = sPath.indexOf("file:/");

			if (iFileIndex >= 0) {
				sPath = sPath.substring(iFileIndex + "file:".length());
			}

			logger.log("class ReaderFactory: sPath:" + sPath, 2);

			// strip eventually class-file from jar

			int iJarIndex = sPath.indexOf(".jar!");

			if (iJarIndex >= 0) {
				sPath = sPath.substring(0, sPath.lastIndexOf('/'));
			}

			logger.log("class ReaderFactory: sPath:" + sPath, 2);

			String dll = sPath + "/cardlib/mbscsp20.dll";

			logger.log("class ReaderFactory: dll:" + dll, 2);

			if (!bEclipse) {
				UrlDecoder decoder = new UrlDecoder();

				dll = decoder.decode(dll, "UTF-8");
			}

			logger.log("class ReaderFactory: dll: url-decoded:" + dll, 2);

			URL manifestUrl = null;

			FileInputStream stream = new FileInputStream(dll);
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.reset();
			DigestInputStream digestStream = new DigestInputStream(stream, digest);
			byte[] buf = new byte[8192];

			// Reading to the end feeds every byte of the file through the digest; the buffer
			// contents themselves are discarded.
			while (digestStream.read(buf, 0, buf.length) != -1) {
			}
			digestStream.close();

			byte[] fileDigest = digest.digest();

			// For a jar, the manifest URL is everything up to and including the '!' plus
			// /META-INF/MANIFEST.MF. In a bundle, url still holds the bundleresource URL set
			// above. In any other layout manifestUrl stays null, openStream throws into the catch,
			// and the library is not loaded.
			if (sClassPath.startsWith("jar")) {
				logger.log("class ReaderFactory: jar-file", 2);
				String sManifestUrl = sClassPath.substring(0, sClassPath.lastIndexOf("!") + 1) + "/META-INF/MANIFEST.MF";
				manifestUrl = new URL(sManifestUrl);
			} else {
				logger.log("class ReaderFactory: not jar-file", 2);

				if (url.toString().indexOf("bundleresource:") >= 0) {
					logger.log("class ReaderFactory: " + "bundleresource:", 2);
					String sLibUrl = url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + "/META-INF/MANIFEST.MF";
					url = new URL(sLibUrl);
					manifestUrl = FileLocator.toFileURL(url);
					logger.log("class ReaderFactory: manifest-url after FileLocator:" + manifestUrl.toString(), 2);
				}
			}


			InputStream manifestStream = manifestUrl.openStream();
			Manifest manifest = new Manifest(manifestStream);
			manifestStream.close();
			Attributes attr = manifest.getAttributes("mbscsp20.dll");
			logger.log("class ReaderFactory: after getAttributes", 2);

			if (attr != null) {
				logger.log("class ReaderFactory: found attribute", 2);
				String value2Check = attr.getValue("SHA-256-Digest");
				if (value2Check != null) {
					logger.log("class ReaderFactory: found value", 2);

					// Compares the first value2Check.length() characters; the check fails if the
					// encoded digest is shorter. A mismatch only logs and skips the load.
					if (value2Check.regionMatches(0, new String(Base64Codec.encode(fileDigest)), 0, value2Check.length())) {
						logger.log("class ReaderFactory: values match", 2);
						System.load(dll);
						logger.log("class ReaderFactory: after load", 2);
					} else {
						logger.log("class ReaderFactory: mbscsp20.dll does not match expected dll", 2);
					}
				}
			}
		} catch (Exception e) {
			logger.log("class ReaderFactory: error:" + e.getMessage(), 0);
			e.printStackTrace();
		}
	}
}
