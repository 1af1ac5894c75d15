/*
 * Loads the signature configuration for one XMLDSIG method and signature profile from a signed
 * config jar that sits beside the running classes, after checking that jar's signature against
 * certificates built into this class. The constructor finds the jar from this class's own resource
 * URL and verifies it through verifyConfig. It then reads a properties entry holding namespace
 * declarations, a node position and up to nine numbered transforms, each wrapped in a
 * TransformStep. The jar stays open in a field, so TransformStep.openTransform can later read its
 * transform file, expand placeholders against an input document and cache the result.
 */
package at.bdc.mbsV6.commands;

import at.bdc.mbsV6.MBSEngine;
import at.bdc.mbsV6.exceptions.ErrorCodes;
import at.bdc.mbsV6.exceptions.MBSException;
import at.bdc.mbsV6.helper.CertificateDateConverter;
import at.bdc.mbsV6.helper.Logger;
import at.bdc.mbsV6.helper.UrlDecoder;
import at.bdc.mbsV6.jarverify.JarVerifier;

import iaik.ixsil.util.URI;
import iaik.ixsil.util.XPathUtilsInterface;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import org.eclipse.core.runtime.FileLocator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * dig signature specific configuration & verification.
 *
 */

public class XMLDSIGConfig 
{
	/**
	 * Upper bound of the Transform_i loop, which runs i = 1..9, so at most nine transforms are
	 * read and a Transform_10 entry is never looked at.
	 */
	static private final int MAX_TRANSFORMS = 10;	
	/**
	 * File name of the default config jar, looked up in the directory derived from this class's
	 * location.
	 */
	static private final String BDC_CONFIG = "bdcConfig.jar";
	
	/**
	 * Directory inside the jar that holds the properties file and every transform file;
	 * TransformStep puts it in front of its own path.
	 */
	private String XMLDSIGMethod;
	/**
	 * XPath prefix read from the Position property; both expansion routines append
	 * "/ebz:AddtlSgntrInf" to it to find the element whose Id becomes the signature id prefix.
	 */
	private String Position;

	/**
	 * Space-separated prefix/URI pairs from the NamespaceDecls property, split by
	 * getNamespaceSeparated.
	 */
	private String NamespaceDecls;
	/**
	 * Set during construction as soon as any transform has type XSLT; it is never reset.
	 */
	private boolean availableXSLT;
	/**
	 * Transforms kept in ascending Transform_i order, as read from the properties.
	 */
	private ArrayList<TransformStep> aTransforms;

	/**
	 * The verified config jar, opened in the constructor and left open so that each TransformStep
	 * can read its file on first use.
	 */
	private JarFile jarFile;
	/**
	 * True only when the profile passed to the constructor is exactly "Qual"; it makes
	 * openTransform use expandQualifiedPlaceholders instead of expandPlaceholders.
	 */
	private boolean isQualifiedSignature;
	private Logger log;

	
	/**
	 * verifies bdcConfig.jar (using default mbs or (optional) alternative configuration).
	 * 
	 * @param xmldsigMethod	xmldsig method, had to match directory name inside jar
	 * @param signatureType	signature profile (e.g. Qual)
	 * @throws MBSException	thrown on verification error, config errors or parsing errors
	 */
	public XMLDSIGConfig(String xmldsigMethod, String signatureType) throws MBSException
	{
		log = Logger.getInstance();
		log.log("class XMLDSIGConfig: constructor: start", 2);
		log.log("Java: " + System.getProperty("java.version"), 2);
		log.log("Java: " + System.getProperty("user.home"), 2);
		
		XMLDSIGMethod = xmldsigMethod;
		
		InputStream propIS = null;
		aTransforms = new ArrayList<TransformStep>();

		try
		{
			// A null signatureType throws a NullPointerException here, which the general catch
			// below turns into an MBSException.
			if (signatureType.equals("Qual"))
				isQualifiedSignature = true;
			else
				isQualifiedSignature = false;
			
			// Entry name of the properties file inside the jar; for example, method "m" with
			// profile "Qual" gives "m/propertiesQual.txt".
			String props = xmldsigMethod + "/" + "properties" + signatureType + ".txt";

			{
				// determine and get the path of the current resource
				URL classFileURL = XMLDSIGConfig.class.getResource(XMLDSIGConfig.class.
						getSimpleName() + ".class");
				// getResource with a simple name resolves relative to this class's package, so the
				// URL points at this .class file itself, whether it sits in a jar, a class
				// directory or an OSGi bundle.
				String path = classFileURL.toString();
				log.log("class XMLDSIGConfig: constructor: path:" + path, 2);
				
				// if directly started in Eclipse the connector is loaded with bundle loader.
				// so here is a need to additional check the path.
				boolean isInBundle = false;
				// A bundle URL cannot be turned into a file path by cutting strings, so the
				// bundle's lib folder is resolved to a file URL through the Eclipse FileLocator
				// and used as the directory instead.
				if (path.indexOf("bundleresource:") >= 0)
				{
					isInBundle = true;
					log.log("class XMLDSIGConfig: constructor: file:" + classFileURL.getFile() +
							", host:" + classFileURL.getHost() +
							", path:" + classFileURL.getPath() +
							", Protocol:" + classFileURL.getProtocol(), 2);
					// Builds a URL with the same protocol, host and port but the path /lib, which
					// names the lib folder of the same bundle.
					URL anURL = new URL(classFileURL.getProtocol() + "://" + classFileURL.getHost() + 
							":" + classFileURL.getPort() + "/lib");
					URL libURL = FileLocator.toFileURL(anURL); 
					path = libURL.toString();
					log.log("class XMLDSIGConfig: constructor: bdcConfig path:" + path, 2);

				} // if (path.indexOf("bundleresource:") >= 0)
				
				String fullClassName = XMLDSIGConfig.class.getName();
				String filePathFromClassName = '/' + fullClassName.replace('.', '/');
				// Cuts the package path and class name off the URL, so
				// jar:file:/opt/lib/x.jar!/<package path>/XMLDSIGConfig.class becomes
				// jar:file:/opt/lib/x.jar!; a resolved bundle path usually has no match and stays
				// whole.
				int filePathStartIndex = path.indexOf(filePathFromClassName);
				if (filePathStartIndex >= 0)
				       path = path.substring(0, filePathStartIndex);

				// strip the file: URL prefix
				int pos = path.indexOf("file:/");
				// Keeps everything after "file:" and so also drops any jar: prefix;
				// jar:file:/opt/lib/x.jar! becomes /opt/lib/x.jar!.
				if (pos >= 0)
				{
					int lenFileURL = "file:".length();
					path = path.substring(pos + lenFileURL);
				}

				// jar entry delete
				if (path.indexOf(".jar!") >= 0)
				{
					// Drops the code jar's file name, so the config jar is looked for in the
					// directory that holds the code jar: /opt/lib/x.jar! becomes /opt/lib.
					int lastSeperatorPos = path.lastIndexOf('/');
					path = path.substring(0, lastSeperatorPos);
				}
				
				String jar = path + "/" + BDC_CONFIG;
				log.log("class XMLDSIGConfig: constructor: jar:" + jar, 2);

				// The alternative config jar is named by the system property bdc.alt.dsig.config
				// and is placed in the same directory as the default one.
				String jar_Racon = path + "/" + System.getProperty("bdc.alt.dsig.config");
				log.log("class XMLDSIGConfig: constructor: jar_Racon:" + jar_Racon, 2);

				// if directly started in Eclipse the connector is loaded with bundle loader.
				// so here is a need to additional check the path.
				if (isInBundle == false)
				{
					// URL decode
					UrlDecoder urlDecoder = new UrlDecoder();
					// Both paths go through UrlDecoder with UTF-8 only when they came from cutting
					// the class URL; paths taken from FileLocator for a bundle skip this step.
					jar = urlDecoder.decode(jar, "UTF-8");
					jar_Racon = urlDecoder.decode(jar_Racon, "UTF-8");
				} // if (path.indexOf("bundleresource:") < 0)
				
				log.log("class XMLDSIGConfig: constructor: url-decoded:" + jar, 2);
				log.log("class XMLDSIGConfig: constructor: url-decoded-Racon:" + jar_Racon, 2);
				
				// verify sig
				boolean isMbsConfigSigOk = false;
				File aFile = null;
				// Methods whose name starts with "rac" use the alternative jar, checked in CA
				// mode: the jar's signer certificate must verify against the built-in CA
				// certificate. All other methods use the default jar, checked directly against the
				// built-in signer certificate.
				if (xmldsigMethod.startsWith("rac"))
				{
					aFile = new File(jar_Racon);
					log.log("class XMLDSIGConfig: constructor: before verifyConfig-Racon",  2);
					isMbsConfigSigOk = verifyConfig(aFile, null, getCaCertificate());
				}
				else
				{
					aFile = new File(jar);
					log.log("class XMLDSIGConfig: constructor: before verifyConfig-MBS",  2);
					isMbsConfigSigOk = verifyConfig(aFile, getMbsCertificate(), null);
				}

				// A false result means the signature or the signer chain did not check out;
				// verifyConfig itself throws when the jar is unsigned or when the verifier raises
				// an exception.
				if (isMbsConfigSigOk == false)
				{
					log.log("class XMLDSIGConfig: constructor: invalid signature",  2);
					throw new MBSException("Config has invalid signature", ErrorCodes.MBS_UNEXPECTED_ERROR);
				} // if (isMbsConfigSigOk == false)

				// read properties
				log.log("class XMLDSIGConfig: constructor: before jarfile",  2);
				// The jar is opened only after verification and from the same File object that was
				// verified; this JarFile stays open in the field for TransformStep.
				jarFile = new JarFile(aFile);

				log.log("class XMLDSIGConfig: getEntry: " + props,  2);
				ZipEntry ze = jarFile.getEntry(props);
				// A missing entry means this method/profile pair has no configuration, so it is
				// reported as MBS_XMLDSIG_METHOD_INVALID rather than as a generic error.
				if (ze == null)
					throw new MBSException("Resource-file " + props + " not found.", ErrorCodes.MBS_XMLDSIG_METHOD_INVALID);
								
				propIS = jarFile.getInputStream(ze);
				
				log.log("class XMLDSIGConfig: constructor: after isProps",  2);
			} // for resource of class

			if (propIS == null)
				throw new MBSException("Properties-file " + props + " not found(1).", ErrorCodes.MBS_XMLDSIG_METHOD_INVALID);

			// Properties.load reads key=value lines in ISO 8859-1 and applies the standard
			// properties escapes.
			Properties configProperties = new Properties();
			configProperties.load(propIS);
			log.log("class XMLDSIGConfig: constructor: after load",  2);

			// NamespaceDecls and Position are both required; if either is missing, construction
			// stops.
			NamespaceDecls = configProperties.getProperty("NamespaceDecls");
			if (NamespaceDecls == null)
				throw new MBSException("NamespaceDecls Property not found.", ErrorCodes.MBS_UNEXPECTED_ERROR);
			log.log("class XMLDSIGConfig: constructor: after namespace decls",  2);

			Position = configProperties.getProperty("Position");
			if (Position == null)
				throw new MBSException("Position Property not found.", ErrorCodes.MBS_UNEXPECTED_ERROR);
			log.log("class XMLDSIGConfig: constructor: after Position",  2);

			// Reads Transform_1, Transform_2 and so on, and stops at the first missing number, so
			// a gap hides every later entry: with Transform_1, Transform_2 and Transform_4
			// defined, only the first two are loaded. Each transform that is present must also
			// have a Transform_i_Type, or construction fails.
			for (int i = 1; i < MAX_TRANSFORMS; i++)
			{
				String transform = configProperties.getProperty("Transform_" + i);
				if (transform == null)
					break;
				String transformType = configProperties.getProperty("Transform_" + i + "_Type");
				if (transformType == null)
					throw new MBSException("Transform_" + i + "_Type Property not found.", ErrorCodes.MBS_UNEXPECTED_ERROR);
				// TransformStep rejects any type other than XSLT, XPATH2 or C14N, which stops
				// construction.
				TransformStep currTransformStep = new TransformStep(transformType, transform);
				if (currTransformStep.isXslt())
					availableXSLT = true;
				aTransforms.add(currTransformStep);
			}
			log.log("class XMLDSIGConfig: constructor: after transforms",  2);
		}
		catch (MBSException meex) {
			// MBSExceptions keep their own error code; every other exception becomes
			// MBS_UNEXPECTED_ERROR carrying the cause's message.
			throw meex;
		}
		catch (IOException ioex) {
			throw new MBSException("IOException in XMLDSIG-Config:" + ioex.getMessage(), ErrorCodes.MBS_UNEXPECTED_ERROR);
		}
		catch (Exception generalEx) {
			throw new MBSException("Exception in XMLDSIG-Config:" + generalEx.getMessage(), ErrorCodes.MBS_UNEXPECTED_ERROR);
		}
		finally {
			// Only the properties stream is closed here; the jar stays open for later transform
			// reads.
			if (propIS != null) {
				try {
					propIS.close();
				} catch (Exception ex) {
				}
			}
		}
	}
	
	public String getPosition()
	{
		return Position;
	}
	
	public String getNamespaceDecls()
	{
		return NamespaceDecls;
	}
	
	public TransformStep[] getTransforms()
	{
		// Returns a new array in Transform_i order each time, but the TransformStep objects inside
		// are shared, so every caller sees the same cached expansion.
		TransformStep[] transforms = new TransformStep[aTransforms.size()]; 
		return aTransforms.toArray(transforms);
	}

	/**
	 * 'transforms' typically contain an XSLT
	 *  
	 * @return true if contain at least one XSLT transform
	 */
	public boolean containsXSLT()
	{
		return availableXSLT;
	}

	public String getXMLDSIGMethod()
	{
		return XMLDSIGMethod;
	}

	/**
	 * gets namespace definitions (declarations)
	 * 
	 * @return HashMap<String, URI> holding prefixes and namespaces
	 * @throws Exception
	 */
	public HashMap getNamespaceSeparated() throws Exception
	{
		// Reads NamespaceDecls as alternating prefix and URI tokens, so "p1 u1 p2 u2" yields
		// {p1=URI(u1), p2=URI(u2)}. When the token count is odd, the last prefix is paired with
		// the URI read just before it, and a repeated prefix keeps the later URI.
		HashMap namespaceMap = new HashMap();

		String readDecl = "", readURI = "";
		StringTokenizer defTokenizer = new StringTokenizer(NamespaceDecls, " ");
		while (defTokenizer.hasMoreTokens())
		{
			readDecl = defTokenizer.nextToken();
			if (defTokenizer.hasMoreTokens())
				readURI = defTokenizer.nextToken();
			namespaceMap.put(readDecl,  new URI(readURI));
		}

		return namespaceMap;
	}

	/**
	 * verifies config jar, using provided certificates and
	 * the embedded signer certificate.
	 * verifies signature and embedded certificate.
	 * 
	 * @param jarFile	jar file signed (typically the bdcConfig.jar)
	 * @param mbsCertBinary	delivered signer certificate binary (MBS)
	 * @param caCertBinary	CA cert binary (alternative configuration)
	 * @return true if valid signature and certificate, otherwise false
	 * @throws MBSException
	 */
	private boolean verifyConfig(File jarFile, byte mbsCertBinary[], byte caCertBinary[]) throws MBSException
	{
		try {
			// Holds the one certificate trusted in this mode: the signer certificate when
			// mbsCertBinary is given, otherwise the CA certificate. A parse failure is only logged
			// and leaves the slot null.
			X509Certificate[] aCerts = new X509Certificate[1];

			// The mode depends on which argument is non-null; the constructor passes exactly one
			// non-null array in each of its two branches.
			if (mbsCertBinary != null)
			{
				log.log("class XMLDSIGConfig: verifyConfig: sig-cert specified", 2);
				try {
					aCerts[0] = new X509Certificate(mbsCertBinary);
				} catch (Exception certEx) {
					log.log("class XMLDSIGConfig: verifyConfig: signature certificate-ex:" +
							certEx.getMessage(), 2);
				}
			}
			else
			{
				log.log("class XMLDSIGConfig: verifyConfig: ca-cert specified", 2);
				try {
					aCerts[0] = new X509Certificate(caCertBinary);
				} catch (Exception certEx) {
					log.log("class XMLDSIGConfig: verifyConfig: CA certificate-ex:" +
							certEx.getMessage(), 2);
				}
			}
			log.log("class XMLDSIGConfig: verifyConfig: after certificate:", 2);
			
			JarVerifier jarVerifier = new JarVerifier(jarFile, MBSEngine.isDeveloperVersion());
			log.log("class XMLDSIGConfig: verifyConfig: after jar-verifier:", 2);

			boolean bOK = false;
			// An unsigned jar raises an exception instead of returning false, so the caller
			// reports "Config not signed." rather than the invalid-signature message.
			if (jarVerifier.isSignedJar() == false)
			{
				// jar is not signed
				log.log("class XMLDSIGConfig: verifyConfig: not signed", 2);
				throw new MBSException("Config not signed.", ErrorCodes.MBS_UNEXPECTED_ERROR);
			}
			log.log("class XMLDSIGConfig: verifyConfig: after isJarSigned:", 2);

			try
			{
				boolean bSignatureOK = false;

				// check signature and certificate
				if (mbsCertBinary != null)
				{
					// Signer mode: the verifier checks the jar signature against the given
					// certificate array.
					bSignatureOK = jarVerifier.verify(aCerts);
				}
				else
				{
					// CA mode: the jar signature is checked first. Then the signer certificate
					// taken from the jar must carry a signature that verifies with the CA's public
					// key, and any exception in that step sets the result to false instead of
					// throwing.
					bSignatureOK = jarVerifier.verify();
					if (bSignatureOK)
					{
						log.log("class XMLDSIGConfig: verifyConfig: sig over jar OK",
								2);
						// additional certificate chain check
						X509Certificate aDeliveredCert = jarVerifier.getSignerCertificate();
						try
						{
							aDeliveredCert.verify(aCerts[0].getPublicKey());
							log.log("class XMLDSIGConfig: verifyConfig: signature cert trusted", 
									2);
						}
						catch (Exception certException)
						{
							bSignatureOK = false;
							log.log("class XMLDSIGConfig: verifyConfig: signature cert not trusted", 
									2);
						}
					} // if (bSignatureOK)
				}
				log.log("class XMLDSIGConfig: verifyConfig: after verify:", 2);

				if (bSignatureOK)
				{
					log.log("class XMLDSIGConfig: verifyConfig: sigOK:", 2);
					bOK = true;
				}

				return bOK;
			} catch (Exception generalEx) {
				log.log("class XMLDSIGConfig: verifyConfig: not valid", 2);
				throw new MBSException("Config not valid. Exception:" + generalEx.getMessage(), ErrorCodes.MBS_UNEXPECTED_ERROR);
			}
		}
		catch (MBSException meex) {
			throw meex;
		}
		catch (Exception generalEx) {
			throw new MBSException("Exception in verifyConfig:" + generalEx.getMessage(), ErrorCodes.MBS_UNEXPECTED_ERROR);
		}
	}

	/**
	 * delivered signer certificate (contains the public key used
	 * to validate the config jar).
	 * 
	 * @return binary signer certificate
	 */
	public byte[] getMbsCertificate()
	{
		// Builds a new array on every call, so a caller may change the result without affecting
		// later calls; verifyConfig parses it as the expected signer of the default config jar.
		return new byte[] {
			(byte)48,(byte)-126,(byte)3,(byte)86,(byte)48,(byte)-126,(byte)2,(byte)62,(byte)-96,(byte)3,(byte)2,(byte)1,(byte)2,(byte)2,(byte)8,(byte)20,
			(byte)-55,(byte)10,(byte)-14,(byte)50,(byte)26,(byte)17,(byte)-121,(byte)48,(byte)13,(byte)6,(byte)9,(byte)42,(byte)-122,(byte)72,(byte)-122,(byte)-9,
			(byte)13,(byte)1,(byte)1,(byte)11,(byte)5,(byte)0,(byte)48,(byte)50,(byte)49,(byte)17,(byte)48,(byte)15,(byte)6,(byte)3,(byte)85,(byte)4,
			(byte)10,(byte)19,(byte)8,(byte)83,(byte)101,(byte)99,(byte)117,(byte)114,(byte)105,(byte)116,(byte)121,(byte)49,(byte)29,(byte)48,(byte)27,(byte)6,
			(byte)3,(byte)85,(byte)4,(byte)3,(byte)19,(byte)20,(byte)66,(byte)68,(byte)67,(byte)32,(byte)67,(byte)111,(byte)110,(byte)102,(byte)105,(byte)103,
			(byte)117,(byte)114,(byte)97,(byte)116,(byte)105,(byte)111,(byte)110,(byte)32,(byte)67,(byte)65,(byte)48,(byte)30,(byte)23,(byte)13,(byte)50,(byte)51,
			(byte)48,(byte)49,(byte)48,(byte)49,(byte)50,(byte)51,(byte)51,(byte)51,(byte)49,(byte)51,(byte)90,(byte)23,(byte)13,(byte)52,(byte)50,(byte)49,
			(byte)50,(byte)50,(byte)55,(byte)50,(byte)51,(byte)51,(byte)51,(byte)49,(byte)51,(byte)90,(byte)48,(byte)59,(byte)49,(byte)17,(byte)48,(byte)15,
			(byte)6,(byte)3,(byte)85,(byte)4,(byte)10,(byte)19,(byte)8,(byte)83,(byte)101,(byte)99,(byte)117,(byte)114,(byte)105,(byte)116,(byte)121,(byte)49,
			(byte)38,(byte)48,(byte)36,(byte)6,(byte)3,(byte)85,(byte)4,(byte)3,(byte)19,(byte)29,(byte)66,(byte)68,(byte)67,(byte)32,(byte)67,(byte)111,
			(byte)110,(byte)102,(byte)105,(byte)103,(byte)117,(byte)114,(byte)97,(byte)116,(byte)105,(byte)111,(byte)110,(byte)32,(byte)83,(byte)105,(byte)103,(byte)110,
			(byte)101,(byte)114,(byte)32,(byte)50,(byte)48,(byte)50,(byte)51,(byte)48,(byte)-126,(byte)1,(byte)34,(byte)48,(byte)13,(byte)6,(byte)9,(byte)42,
			(byte)-122,(byte)72,(byte)-122,(byte)-9,(byte)13,(byte)1,(byte)1,(byte)1,(byte)5,(byte)0,(byte)3,(byte)-126,(byte)1,(byte)15,(byte)0,(byte)48,
			(byte)-126,(byte)1,(byte)10,(byte)2,(byte)-126,(byte)1,(byte)1,(byte)0,(byte)-102,(byte)5,(byte)-43,(byte)-6,(byte)91,(byte)-22,(byte)119,(byte)-18,
			(byte)-35,(byte)59,(byte)-88,(byte)-62,(byte)-41,(byte)64,(byte)43,(byte)77,(byte)114,(byte)-119,(byte)105,(byte)3,(byte)-92,(byte)7,(byte)-115,(byte)80,
			(byte)4,(byte)43,(byte)-44,(byte)-125,(byte)-35,(byte)90,(byte)11,(byte)16,(byte)-51,(byte)77,(byte)72,(byte)-27,(byte)-43,(byte)91,(byte)-12,(byte)117,
			(byte)-114,(byte)-119,(byte)42,(byte)-62,(byte)-23,(byte)126,(byte)16,(byte)78,(byte)84,(byte)-92,(byte)127,(byte)114,(byte)4,(byte)50,(byte)-92,(byte)123,
			(byte)31,(byte)99,(byte)-11,(byte)-41,(byte)-115,(byte)25,(byte)-18,(byte)65,(byte)33,(byte)-68,(byte)43,(byte)-88,(byte)119,(byte)-6,(byte)77,(byte)99,
			(byte)-110,(byte)-36,(byte)-108,(byte)-87,(byte)50,(byte)41,(byte)-68,(byte)-63,(byte)-116,(byte)105,(byte)-53,(byte)101,(byte)101,(byte)12,(byte)106,(byte)13,
			(byte)121,(byte)-105,(byte)-123,(byte)-62,(byte)-121,(byte)-54,(byte)-24,(byte)8,(byte)127,(byte)112,(byte)-11,(byte)9,(byte)-76,(byte)114,(byte)38,(byte)106,
			(byte)-114,(byte)7,(byte)-115,(byte)116,(byte)-27,(byte)39,(byte)-119,(byte)66,(byte)12,(byte)59,(byte)104,(byte)41,(byte)-40,(byte)61,(byte)32,(byte)48,
			(byte)46,(byte)28,(byte)84,(byte)-121,(byte)123,(byte)-120,(byte)69,(byte)53,(byte)33,(byte)120,(byte)107,(byte)-41,(byte)34,(byte)109,(byte)96,(byte)-35,
			(byte)-118,(byte)-41,(byte)-109,(byte)75,(byte)-110,(byte)85,(byte)17,(byte)111,(byte)47,(byte)-54,(byte)74,(byte)-36,(byte)-33,(byte)100,(byte)-30,(byte)-96,
			(byte)95,(byte)-19,(byte)-102,(byte)-13,(byte)47,(byte)121,(byte)-22,(byte)122,(byte)51,(byte)-34,(byte)112,(byte)-18,(byte)-22,(byte)45,(byte)25,(byte)-104,
			(byte)-11,(byte)46,(byte)103,(byte)93,(byte)-99,(byte)-128,(byte)-98,(byte)-2,(byte)-123,(byte)59,(byte)-117,(byte)11,(byte)-56,(byte)-23,(byte)109,(byte)-74,
			(byte)71,(byte)-78,(byte)42,(byte)120,(byte)-24,(byte)-49,(byte)-85,(byte)-27,(byte)126,(byte)-8,(byte)6,(byte)53,(byte)70,(byte)63,(byte)35,(byte)95,
			(byte)-108,(byte)-14,(byte)-42,(byte)61,(byte)-21,(byte)61,(byte)124,(byte)-68,(byte)-121,(byte)109,(byte)29,(byte)20,(byte)72,(byte)-3,(byte)-7,(byte)-50,
			(byte)-4,(byte)-82,(byte)108,(byte)-52,(byte)86,(byte)-88,(byte)-42,(byte)70,(byte)93,(byte)-99,(byte)43,(byte)49,(byte)-123,(byte)-21,(byte)-24,(byte)-84,
			(byte)44,(byte)-17,(byte)59,(byte)82,(byte)-10,(byte)-87,(byte)93,(byte)-83,(byte)-75,(byte)80,(byte)100,(byte)-47,(byte)50,(byte)-26,(byte)54,(byte)-26,
			(byte)-96,(byte)7,(byte)-72,(byte)31,(byte)13,(byte)61,(byte)-7,(byte)-97,(byte)2,(byte)3,(byte)1,(byte)0,(byte)1,(byte)-93,(byte)103,(byte)48,
			(byte)101,(byte)48,(byte)29,(byte)6,(byte)3,(byte)85,(byte)29,(byte)14,(byte)4,(byte)22,(byte)4,(byte)20,(byte)72,(byte)-41,(byte)-60,(byte)70,
			(byte)-110,(byte)48,(byte)90,(byte)74,(byte)-77,(byte)-42,(byte)6,(byte)21,(byte)-50,(byte)-126,(byte)-73,(byte)80,(byte)106,(byte)62,(byte)-12,(byte)-6,
			(byte)48,(byte)14,(byte)6,(byte)3,(byte)85,(byte)29,(byte)15,(byte)1,(byte)1,(byte)-1,(byte)4,(byte)4,(byte)3,(byte)2,(byte)7,(byte)-128,
			(byte)48,(byte)31,(byte)6,(byte)3,(byte)85,(byte)29,(byte)35,(byte)4,(byte)24,(byte)48,(byte)22,(byte)-128,(byte)20,(byte)-49,(byte)14,(byte)-89,
			(byte)99,(byte)-55,(byte)12,(byte)26,(byte)38,(byte)-28,(byte)-90,(byte)113,(byte)12,(byte)-104,(byte)68,(byte)24,(byte)29,(byte)-64,(byte)24,(byte)-69,
			(byte)107,(byte)48,(byte)19,(byte)6,(byte)3,(byte)85,(byte)29,(byte)37,(byte)4,(byte)12,(byte)48,(byte)10,(byte)6,(byte)8,(byte)43,(byte)6,
			(byte)1,(byte)5,(byte)5,(byte)7,(byte)3,(byte)3,(byte)48,(byte)13,(byte)6,(byte)9,(byte)42,(byte)-122,(byte)72,(byte)-122,(byte)-9,(byte)13,
			(byte)1,(byte)1,(byte)11,(byte)5,(byte)0,(byte)3,(byte)-126,(byte)1,(byte)1,(byte)0,(byte)87,(byte)5,(byte)-59,(byte)106,(byte)-55,(byte)20,
			(byte)28,(byte)24,(byte)27,(byte)-2,(byte)-22,(byte)99,(byte)-109,(byte)-70,(byte)-95,(byte)-103,(byte)57,(byte)-16,(byte)0,(byte)-82,(byte)74,(byte)15,
			(byte)102,(byte)-49,(byte)72,(byte)-50,(byte)-55,(byte)22,(byte)-43,(byte)105,(byte)-103,(byte)-67,(byte)87,(byte)-40,(byte)-124,(byte)-34,(byte)24,(byte)26,
			(byte)119,(byte)-114,(byte)113,(byte)37,(byte)-57,(byte)110,(byte)-23,(byte)-121,(byte)121,(byte)27,(byte)-103,(byte)34,(byte)81,(byte)-36,(byte)-28,(byte)44,
			(byte)-58,(byte)62,(byte)-4,(byte)-1,(byte)-66,(byte)1,(byte)125,(byte)104,(byte)-109,(byte)-115,(byte)-54,(byte)79,(byte)26,(byte)-94,(byte)-16,(byte)13,
			(byte)-103,(byte)-78,(byte)-80,(byte)60,(byte)79,(byte)92,(byte)-13,(byte)-5,(byte)-16,(byte)95,(byte)-82,(byte)-6,(byte)109,(byte)113,(byte)-68,(byte)-11,
			(byte)-128,(byte)2,(byte)-110,(byte)24,(byte)102,(byte)40,(byte)-102,(byte)-85,(byte)0,(byte)-102,(byte)-105,(byte)-16,(byte)-63,(byte)-81,(byte)6,(byte)113,
			(byte)27,(byte)-122,(byte)-87,(byte)-22,(byte)-74,(byte)125,(byte)-61,(byte)-45,(byte)28,(byte)-108,(byte)-109,(byte)-32,(byte)-25,(byte)-107,(byte)-93,(byte)31,
			(byte)-57,(byte)-51,(byte)-13,(byte)77,(byte)27,(byte)65,(byte)85,(byte)98,(byte)-68,(byte)-57,(byte)-111,(byte)97,(byte)79,(byte)70,(byte)-64,(byte)-107,
			(byte)-114,(byte)-128,(byte)-106,(byte)-85,(byte)-77,(byte)-14,(byte)13,(byte)-67,(byte)80,(byte)-125,(byte)-48,(byte)102,(byte)-6,(byte)73,(byte)3,(byte)19,
			(byte)-115,(byte)101,(byte)-123,(byte)91,(byte)71,(byte)-102,(byte)82,(byte)-8,(byte)80,(byte)103,(byte)-42,(byte)105,(byte)39,(byte)-63,(byte)-34,(byte)-119,
			(byte)-57,(byte)123,(byte)81,(byte)84,(byte)36,(byte)-105,(byte)-19,(byte)11,(byte)-11,(byte)-87,(byte)29,(byte)101,(byte)74,(byte)16,(byte)-116,(byte)-95,
			(byte)60,(byte)-39,(byte)-90,(byte)123,(byte)-75,(byte)-21,(byte)81,(byte)-46,(byte)93,(byte)-43,(byte)-61,(byte)90,(byte)-5,(byte)-25,(byte)86,(byte)-63,
			(byte)29,(byte)79,(byte)-110,(byte)15,(byte)-85,(byte)23,(byte)88,(byte)-65,(byte)-38,(byte)35,(byte)59,(byte)-73,(byte)16,(byte)68,(byte)-94,(byte)-122,
			(byte)-100,(byte)-79,(byte)-94,(byte)-93,(byte)-41,(byte)-23,(byte)104,(byte)-19,(byte)105,(byte)-31,(byte)30,(byte)68,(byte)100,(byte)9,(byte)-80,(byte)48,
			(byte)122,(byte)-22,(byte)21,(byte)-23,(byte)-126,(byte)75,(byte)12,(byte)-86,(byte)-75,(byte)77,(byte)-61,(byte)-107,(byte)106,(byte)-106,(byte)-44,(byte)-18,
			(byte)54,(byte)-74,(byte)0,(byte)-102,(byte)97,(byte)115,(byte)93,(byte)17,(byte)-12,(byte)-74,
		};
	}

	/**
	 * CA certificate (for alternative configurations). 
	 * 
	 * @return binary CA certificate
	 */
	public byte[] getCaCertificate()
	{
		// Builds a new array on every call; verifyConfig parses it as the issuer that the signer
		// certificate of an alternative config jar is checked against.
		return new byte[] {
			(byte)48,(byte)-126,(byte)3,(byte)41,(byte)48,(byte)-126,(byte)2,(byte)17,(byte)-96,(byte)3,(byte)2,(byte)1,(byte)2,(byte)2,(byte)9,(byte)0,
			(byte)-1,(byte)0,(byte)-122,(byte)126,(byte)-97,(byte)-100,(byte)-110,(byte)102,(byte)48,(byte)13,(byte)6,(byte)9,(byte)42,(byte)-122,(byte)72,(byte)-122,
			(byte)-9,(byte)13,(byte)1,(byte)1,(byte)11,(byte)5,(byte)0,(byte)48,(byte)50,(byte)49,(byte)17,(byte)48,(byte)15,(byte)6,(byte)3,(byte)85,
			(byte)4,(byte)10,(byte)19,(byte)8,(byte)83,(byte)101,(byte)99,(byte)117,(byte)114,(byte)105,(byte)116,(byte)121,(byte)49,(byte)29,(byte)48,(byte)27,
			(byte)6,(byte)3,(byte)85,(byte)4,(byte)3,(byte)19,(byte)20,(byte)66,(byte)68,(byte)67,(byte)32,(byte)67,(byte)111,(byte)110,(byte)102,(byte)105,
			(byte)103,(byte)117,(byte)114,(byte)97,(byte)116,(byte)105,(byte)111,(byte)110,(byte)32,(byte)67,(byte)65,(byte)48,(byte)30,(byte)23,(byte)13,(byte)50,
			(byte)51,(byte)48,(byte)49,(byte)48,(byte)49,(byte)50,(byte)51,(byte)51,(byte)51,(byte)49,(byte)49,(byte)90,(byte)23,(byte)13,(byte)52,(byte)51,
			(byte)48,(byte)49,(byte)48,(byte)49,(byte)50,(byte)51,(byte)51,(byte)51,(byte)49,(byte)49,(byte)90,(byte)48,(byte)50,(byte)49,(byte)17,(byte)48,
			(byte)15,(byte)6,(byte)3,(byte)85,(byte)4,(byte)10,(byte)19,(byte)8,(byte)83,(byte)101,(byte)99,(byte)117,(byte)114,(byte)105,(byte)116,(byte)121,
			(byte)49,(byte)29,(byte)48,(byte)27,(byte)6,(byte)3,(byte)85,(byte)4,(byte)3,(byte)19,(byte)20,(byte)66,(byte)68,(byte)67,(byte)32,(byte)67,
			(byte)111,(byte)110,(byte)102,(byte)105,(byte)103,(byte)117,(byte)114,(byte)97,(byte)116,(byte)105,(byte)111,(byte)110,(byte)32,(byte)67,(byte)65,(byte)48,
			(byte)-126,(byte)1,(byte)34,(byte)48,(byte)13,(byte)6,(byte)9,(byte)42,(byte)-122,(byte)72,(byte)-122,(byte)-9,(byte)13,(byte)1,(byte)1,(byte)1,
			(byte)5,(byte)0,(byte)3,(byte)-126,(byte)1,(byte)15,(byte)0,(byte)48,(byte)-126,(byte)1,(byte)10,(byte)2,(byte)-126,(byte)1,(byte)1,(byte)0,
			(byte)-115,(byte)70,(byte)20,(byte)-88,(byte)-64,(byte)75,(byte)84,(byte)-60,(byte)97,(byte)-87,(byte)87,(byte)124,(byte)49,(byte)76,(byte)-78,(byte)-98,
			(byte)-54,(byte)123,(byte)115,(byte)-6,(byte)100,(byte)41,(byte)-108,(byte)4,(byte)111,(byte)-116,(byte)-3,(byte)64,(byte)-115,(byte)-35,(byte)-79,(byte)-76,
			(byte)-109,(byte)72,(byte)108,(byte)14,(byte)-119,(byte)17,(byte)-113,(byte)-1,(byte)-124,(byte)113,(byte)6,(byte)-58,(byte)9,(byte)57,(byte)42,(byte)-121,
			(byte)-16,(byte)86,(byte)-8,(byte)21,(byte)39,(byte)-94,(byte)75,(byte)-108,(byte)-118,(byte)-75,(byte)-117,(byte)-52,(byte)69,(byte)-65,(byte)-112,(byte)-118,
			(byte)63,(byte)-76,(byte)105,(byte)6,(byte)-57,(byte)-128,(byte)-104,(byte)62,(byte)65,(byte)6,(byte)56,(byte)-107,(byte)2,(byte)-40,(byte)72,(byte)11,
			(byte)-55,(byte)115,(byte)95,(byte)107,(byte)-125,(byte)24,(byte)89,(byte)-80,(byte)91,(byte)-125,(byte)-115,(byte)11,(byte)42,(byte)-72,(byte)16,(byte)-109,
			(byte)-14,(byte)-127,(byte)28,(byte)-22,(byte)-55,(byte)-77,(byte)-88,(byte)-86,(byte)117,(byte)-54,(byte)-13,(byte)-63,(byte)75,(byte)-88,(byte)55,(byte)-21,
			(byte)16,(byte)13,(byte)29,(byte)-56,(byte)68,(byte)-101,(byte)-67,(byte)-26,(byte)-16,(byte)-27,(byte)-22,(byte)-15,(byte)-121,(byte)1,(byte)-96,(byte)-4,
			(byte)-111,(byte)115,(byte)-114,(byte)65,(byte)47,(byte)-29,(byte)18,(byte)124,(byte)63,(byte)82,(byte)31,(byte)-59,(byte)-81,(byte)112,(byte)4,(byte)71,
			(byte)-112,(byte)124,(byte)84,(byte)-40,(byte)-106,(byte)105,(byte)-11,(byte)37,(byte)-108,(byte)11,(byte)126,(byte)-74,(byte)102,(byte)-40,(byte)-43,(byte)-126,
			(byte)28,(byte)63,(byte)127,(byte)87,(byte)53,(byte)-110,(byte)9,(byte)122,(byte)23,(byte)-88,(byte)-51,(byte)122,(byte)-102,(byte)-104,(byte)-92,(byte)80,
			(byte)-104,(byte)46,(byte)102,(byte)-90,(byte)35,(byte)-36,(byte)-40,(byte)-82,(byte)37,(byte)-32,(byte)-27,(byte)-12,(byte)-45,(byte)65,(byte)116,(byte)64,
			(byte)-41,(byte)-103,(byte)123,(byte)48,(byte)110,(byte)-15,(byte)-73,(byte)-114,(byte)-43,(byte)-124,(byte)-93,(byte)3,(byte)-124,(byte)80,(byte)-12,(byte)-122,
			(byte)-27,(byte)-41,(byte)-87,(byte)83,(byte)57,(byte)126,(byte)126,(byte)-8,(byte)113,(byte)60,(byte)-75,(byte)119,(byte)89,(byte)-25,(byte)75,(byte)-11,
			(byte)87,(byte)53,(byte)36,(byte)23,(byte)58,(byte)116,(byte)112,(byte)9,(byte)-64,(byte)49,(byte)78,(byte)102,(byte)-84,(byte)-112,(byte)-12,(byte)-50,
			(byte)-89,(byte)-11,(byte)-1,(byte)61,(byte)-15,(byte)-57,(byte)107,(byte)37,(byte)109,(byte)-58,(byte)2,(byte)-4,(byte)-109,(byte)107,(byte)82,(byte)75,
			(byte)2,(byte)3,(byte)1,(byte)0,(byte)1,(byte)-93,(byte)66,(byte)48,(byte)64,(byte)48,(byte)29,(byte)6,(byte)3,(byte)85,(byte)29,(byte)14,
			(byte)4,(byte)22,(byte)4,(byte)20,(byte)-49,(byte)14,(byte)-89,(byte)99,(byte)-55,(byte)12,(byte)26,(byte)38,(byte)-28,(byte)-90,(byte)113,(byte)12,
			(byte)-104,(byte)68,(byte)24,(byte)29,(byte)-64,(byte)24,(byte)-69,(byte)107,(byte)48,(byte)14,(byte)6,(byte)3,(byte)85,(byte)29,(byte)15,(byte)1,
			(byte)1,(byte)-1,(byte)4,(byte)4,(byte)3,(byte)2,(byte)1,(byte)6,(byte)48,(byte)15,(byte)6,(byte)3,(byte)85,(byte)29,(byte)19,(byte)1,
			(byte)1,(byte)-1,(byte)4,(byte)5,(byte)48,(byte)3,(byte)1,(byte)1,(byte)-1,(byte)48,(byte)13,(byte)6,(byte)9,(byte)42,(byte)-122,(byte)72,
			(byte)-122,(byte)-9,(byte)13,(byte)1,(byte)1,(byte)11,(byte)5,(byte)0,(byte)3,(byte)-126,(byte)1,(byte)1,(byte)0,(byte)21,(byte)-113,(byte)87,
			(byte)-124,(byte)13,(byte)-91,(byte)-97,(byte)124,(byte)23,(byte)-107,(byte)0,(byte)-70,(byte)68,(byte)73,(byte)-29,(byte)-59,(byte)52,(byte)7,(byte)19,
			(byte)-7,(byte)65,(byte)59,(byte)-11,(byte)-101,(byte)-104,(byte)99,(byte)83,(byte)-110,(byte)66,(byte)5,(byte)-57,(byte)-46,(byte)89,(byte)37,(byte)-73,
			(byte)-50,(byte)-75,(byte)111,(byte)92,(byte)-45,(byte)-19,(byte)124,(byte)10,(byte)-113,(byte)54,(byte)48,(byte)57,(byte)-19,(byte)96,(byte)-92,(byte)47,
			(byte)71,(byte)-53,(byte)-120,(byte)64,(byte)-99,(byte)22,(byte)-48,(byte)35,(byte)93,(byte)81,(byte)-98,(byte)-122,(byte)-1,(byte)-58,(byte)23,(byte)-39,
			(byte)29,(byte)-16,(byte)-46,(byte)50,(byte)-83,(byte)-48,(byte)-127,(byte)-97,(byte)126,(byte)-10,(byte)-22,(byte)-105,(byte)39,(byte)-115,(byte)102,(byte)-116,
			(byte)19,(byte)-42,(byte)84,(byte)105,(byte)98,(byte)14,(byte)70,(byte)21,(byte)57,(byte)69,(byte)-122,(byte)-36,(byte)71,(byte)-63,(byte)80,(byte)31,
			(byte)55,(byte)86,(byte)95,(byte)-70,(byte)23,(byte)74,(byte)-105,(byte)64,(byte)-51,(byte)99,(byte)80,(byte)55,(byte)26,(byte)27,(byte)-88,(byte)-24,
			(byte)125,(byte)47,(byte)-96,(byte)125,(byte)-34,(byte)-74,(byte)21,(byte)-126,(byte)16,(byte)-100,(byte)-105,(byte)-33,(byte)-96,(byte)-44,(byte)-42,(byte)-114,
			(byte)85,(byte)-17,(byte)-105,(byte)111,(byte)-9,(byte)87,(byte)-30,(byte)-1,(byte)6,(byte)-12,(byte)25,(byte)-57,(byte)-123,(byte)-86,(byte)11,(byte)29,
			(byte)110,(byte)-85,(byte)-34,(byte)-100,(byte)42,(byte)-104,(byte)49,(byte)5,(byte)43,(byte)115,(byte)52,(byte)75,(byte)-111,(byte)-34,(byte)83,(byte)-119,
			(byte)-2,(byte)79,(byte)-62,(byte)-26,(byte)-38,(byte)41,(byte)-21,(byte)-63,(byte)111,(byte)115,(byte)24,(byte)-125,(byte)-28,(byte)83,(byte)46,(byte)-15,
			(byte)46,(byte)16,(byte)-128,(byte)-94,(byte)-57,(byte)-57,(byte)-47,(byte)-83,(byte)-31,(byte)-24,(byte)-57,(byte)45,(byte)-107,(byte)-112,(byte)-101,(byte)99,
			(byte)-116,(byte)-68,(byte)44,(byte)70,(byte)-79,(byte)-92,(byte)46,(byte)47,(byte)-26,(byte)5,(byte)-89,(byte)-61,(byte)-15,(byte)106,(byte)50,(byte)-80,
			(byte)-107,(byte)112,(byte)-49,(byte)-71,(byte)50,(byte)62,(byte)-127,(byte)9,(byte)117,(byte)55,(byte)-116,(byte)60,(byte)-25,(byte)-8,(byte)6,(byte)93,
			(byte)-121,(byte)-114,(byte)60,(byte)-16,(byte)1,(byte)0,(byte)-3,(byte)12,(byte)-7,(byte)-46,(byte)79,(byte)73,(byte)-46,(byte)111,(byte)-31,(byte)127,
			(byte)69,(byte)66,(byte)56,(byte)-111,(byte)119,(byte)70,(byte)-1,(byte)-1,(byte)-80,(byte)126,(byte)-10,(byte)56,(byte)47,
		};
	}	
	
	/**
	 * encapsulates the single transform step(s).
	 * 
	 *
	 */
	class TransformStep
	{
		/**
		 * TransformStep is an inner class: it reads the enclosing instance's method directory,
		 * open jar, profile flag and Position, so it can only be created by a constructed
		 * XMLDSIGConfig. type is one of XSLT, XPATH2 or C14N, as checked in the constructor.
		 */
		private String type;
		/**
		 * Entry name relative to the method directory, taken from the Transform_i property value.
		 */
		private String path;
		private boolean xslt;
		
		/**
		 * Holds the expanded transform text as UTF-8 bytes after the first openTransform call; it
		 * is null until then.
		 */
		private byte[] cachedBytes;

		/**
		 * for different transform types (XPATH2, XSLT etc). the config
		 * contains the filename in the transform pattern, and 'type' specifies
		 * the parse method.
		 * 
		 * @param aType	transform type
		 * @param aPath	file name
		 * @throws MBSException	thrown for invalid transform types
		 */
		public TransformStep(String aType, String aPath) throws MBSException
		{
			// validate type
			if (!aType.equals("XSLT") && !aType.equals("XPATH2") && !aType.equals("C14N"))
			{
				// Type names are compared case-sensitively, so "xslt" is rejected.
				throw new MBSException("Transform_Type invalid value:" + aType, ErrorCodes.MBS_UNEXPECTED_ERROR);
			}

			if (aType.equals("XSLT"))
				xslt = true;

			type = aType;
			path = aPath;
			cachedBytes = null;
		} // public TransformStep(String aType, String aPath)
		
		/**
		 * gets the transform type.
		 * 
		 * @return transform type string
		 */
		public String getType()
		{
			return type;
		}

		/**
		 * gets the file path
		 * 
		 * @return transform file (inside bdcConfig jar file).
		 */
		public String getPath()
		{
			return path;
		}

		/**
		 * gets an input stream, containing the transform steps (XSLT file etc)
		 * 
		 * @param xmlDoc provides the xml data delivered from MBS (used to replace
		 * variables & placeholders).
		 * @param namespaceDecls document namespace decls (used for eval expressions).
		 * @param signatureIdentifiers useful identifiers (used for signature includes and to replace
		 * placeholders)
		 * @return input stream ready for read
		 * @throws MBSException on file and expression problems
		 */
		public InputStream openTransform(Document xmlDoc, String namespaceDecls,
				SignatureIdentifiers signatureIdentifiers) throws MBSException
		{
			try {
				// Only the first call reads and expands the file. Later calls return a new stream
				// over the cached bytes and ignore their xmlDoc, namespaceDecls and
				// signatureIdentifiers arguments, so signatureIdentifiers is filled in only on
				// that first call.
				if (cachedBytes == null)
				{
					// Transform files are resolved under the method directory, so method m with
					// path t.xsl gives the entry m/t.xsl.
					String fn = XMLDSIGMethod + "/" + path;
					ZipEntry ze = jarFile.getEntry(fn);
					InputStream openedTransform = ze == null ? null : jarFile.getInputStream(ze);
					if (openedTransform == null)
						throw new MBSException("TransformFile " + fn + " not found.", ErrorCodes.MBS_UNEXPECTED_ERROR);

					// The whole file is read into a String before expansion, because the
					// placeholder search and replace work on text.
					String transformText = CertificateDateConverter.streamToString(openedTransform);
					openedTransform.close();
					
					// An expansion error fails the open, so no transform is used with its
					// placeholders unexpanded.
					if (isQualifiedSignature)
					{
						try {
							transformText = expandQualifiedPlaceholders(xmlDoc, transformText, 
									namespaceDecls, signatureIdentifiers);
						} catch (Exception pae) {
							throw new MBSException("TransformFile " + fn + ", placeholders:" + pae.getMessage(), ErrorCodes.MBS_UNEXPECTED_ERROR);
						}
					}
					else
					{
						try {
							transformText = expandPlaceholders(xmlDoc, transformText, 
									namespaceDecls, signatureIdentifiers);
						} catch (Exception pae) {
							throw new MBSException("TransformFile " + fn + ", placeholders:" + pae.getMessage(), ErrorCodes.MBS_UNEXPECTED_ERROR);
						}
					}					
					
					// The text is stored as UTF-8 bytes, so readers of every returned stream must
					// decode it as UTF-8.
					cachedBytes = transformText.getBytes("UTF-8");
				}
				return new ByteArrayInputStream(cachedBytes);
			} catch (IOException ioex) {
				// IOExceptions from reading or encoding the file are wrapped here; the
				// MBSExceptions raised above pass through unchanged.
				throw new MBSException("TransformFile, IOException:" + ioex.getMessage(), ErrorCodes.MBS_UNEXPECTED_ERROR);
			}
		}

		/**
		 * returns true is it an xslt file
		 * 
		 * @return true if the transform definition contains xslt code
		 */
		public boolean isXslt()
		{
			return xslt;
		}
		
		public void release() throws Exception
		{
		}

		@Override
		protected void finalize() throws Throwable
		{
			release();
		}
		
		/**
		 * replaces placeholders with data taken from the document.
		 * processed tags are bdc_last() and bdc_include_by_ID()
		 * 
		 * @param xmlDoc	actual xml data
		 * @param xslt	data to parse (maybe xslt or xPath2)
		 * @param namespaceDecls namespace definitions
		 * @param signatureIdentifiers signature ids and parts etc.
		 * @return modified string
		 * @throws Exception	on parsing errors ...
		 */
		private String expandPlaceholders(Document xmlDoc, String xslt, String namespaceDecls,
				SignatureIdentifiers signatureIdentifiers) throws Exception
		{
			// Starts at 0, so when the node-set query returns null, bdc_last() becomes 0 and
			// signatureIdentifiers.sequenceNumber keeps its earlier value.
			int sequenceNumber = 0;
			
			// bdc_last()
			int lastTagPos = -1;
			// The XPath to count comes from the text before the first bdc_last(): it runs from the
			// nearest preceding double quote up to, but not including, the character just before
			// the tag. For example, select="//a/b[bdc_last()]" gives //a/b, and if three nodes
			// match, the text becomes select="//a/b[3]".
			if ((lastTagPos = xslt.indexOf("bdc_last()")) >= 0)
			{
				String xPath = "";
				int quotPos = xslt.lastIndexOf('"', lastTagPos);
				if (quotPos >= 0)
				{
					xPath = xslt.substring(quotPos + 1, lastTagPos - 1);
				}

				// eval last
				XPathUtilsInterface tpi = XPathUtilsInterface.getInstance();
				// The XPath is evaluated from the document element with the given namespace
				// declarations, so every prefix it uses must be declared there.
				tpi.setupContext(xPath, xmlDoc.getDocumentElement(), 
						namespaceDecls, null);
				
				NodeList nl = tpi.selectNodeSet(xmlDoc.getDocumentElement());
				if (nl != null)
				{
					// The match count becomes the sequence number stored in signatureIdentifiers;
					// three matching nodes give 3.
					sequenceNumber = nl.getLength();
					signatureIdentifiers.sequenceNumber = sequenceNumber;
				}

				// Every occurrence is replaced by the same count, even though only the first
				// occurrence's XPath was evaluated.
				xslt = xslt.replaceAll("bdc_last\\(\\)", "" + sequenceNumber);
			}

			// bdc_include_by_ID()
			if (xslt.indexOf("bdc_include_by_ID()") >= 0)
			{
				XPathUtilsInterface tpi = XPathUtilsInterface.getInstance();
				tpi.setupContext(Position + "/ebz:AddtlSgntrInf", 
						xmlDoc.getDocumentElement(), namespaceDecls, null);
				Element aDatablock = tpi.selectElement(xmlDoc.getDocumentElement());
				if (aDatablock != null)				
				{
					String aDatablockID = aDatablock.getAttribute("Id");
					if ((aDatablockID != null) && (aDatablockID.length() > 0))
					{
						signatureIdentifiers.idPrefix = aDatablockID;
						// replaceAll treats its replacement string specially, so a $ or backslash
						// in the Id would be interpreted as a group reference or escape rather
						// than copied as written.
						xslt = xslt.replaceAll("bdc_include_by_ID\\(\\)", aDatablockID);
					}
				} // if (aDatablock != null)	
			}

			return xslt;
		}

		/**
		 * Qualified variant: bdc_last() always counts the //ebz:StsRpt nodes instead of an XPath
		 * taken from the text, and bdc_include_by_ID() is not replaced.
		 */
		private String expandQualifiedPlaceholders(Document xmlDoc, String xslt, String namespaceDecls,
				SignatureIdentifiers signatureIdentifiers) throws Exception
		{
			int sequenceNumber = 0;
			
			// bdc_last()
			if (xslt.indexOf("bdc_last()") >= 0)
			{
				XPathUtilsInterface tpi = XPathUtilsInterface.getInstance();
				tpi.setupContext("//ebz:StsRpt", 
						xmlDoc.getDocumentElement(), namespaceDecls, null);
				NodeList nl = tpi.selectNodeSet(xmlDoc.getDocumentElement());
				if (nl != null)
				{
					// Three StsRpt nodes give a sequence number of 3, which is both written into
					// the text and stored in signatureIdentifiers.
					sequenceNumber = nl.getLength();
					signatureIdentifiers.sequenceNumber = sequenceNumber;
				}
				
				xslt = xslt.replaceAll("bdc_last\\(\\)", "" + sequenceNumber);
			}
			
			// This lookup runs on every call, whether or not the text holds any tag, and it only
			// sets signatureIdentifiers.idPrefix; any bdc_include_by_ID() in the text is left as
			// written.
			XPathUtilsInterface tpi = XPathUtilsInterface.getInstance();
			tpi.setupContext(Position + "/ebz:AddtlSgntrInf", 
					xmlDoc.getDocumentElement(), namespaceDecls, null);
			Element aDatablock = tpi.selectElement(xmlDoc.getDocumentElement());
			if (aDatablock != null)				
			{
				String aDatablockID = aDatablock.getAttribute("Id");
				if ((aDatablockID != null) && (aDatablockID.length() > 0))
				{
					signatureIdentifiers.idPrefix = aDatablockID;
				}
			} // if (aDatablock != null)	
			
			return xslt;
		}
	}
}
