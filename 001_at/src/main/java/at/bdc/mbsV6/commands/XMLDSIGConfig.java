package at.bdc.mbsV6.commands;

import at.bdc.mbsV6.MBSEngine;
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
	static private final int MAX_TRANSFORMS = 10;	
	static private final String BDC_CONFIG = "bdcConfig.jar";
	
	private String XMLDSIGMethod;
	private String Position;

	private String NamespaceDecls;
	private boolean availableXSLT;
	private ArrayList<TransformStep> aTransforms;

	private JarFile jarFile;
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
			// signatureType must not be null. Only the exact string "Qual" selects the qualified
			// placeholder handling.
			if (signatureType.equals("Qual"))
				isQualifiedSignature = true;
			else
				isQualifiedSignature = false;
			
			// This is the entry name inside the jar. For example, method "x" with type "Qual"
			// gives "x/propertiesQual.txt".
			String props = xmldsigMethod + "/" + "properties" + signatureType + ".txt";

			{
				// determine and get the path of the current resource
				URL classFileURL = XMLDSIGConfig.class.getResource(XMLDSIGConfig.class.
						getSimpleName() + ".class");
				String path = classFileURL.toString();
				log.log("class XMLDSIGConfig: constructor: path:" + path, 2);
				
				// if directly started in Eclipse the connector is loaded with bundle loader.
				// so here is a need to additional check the path.
				boolean isInBundle = false;
				if (path.indexOf("bundleresource:") >= 0)
				{
					isInBundle = true;
					log.log("class XMLDSIGConfig: constructor: file:" + classFileURL.getFile() +
							", host:" + classFileURL.getHost() +
							", path:" + classFileURL.getPath() +
							", Protocol:" + classFileURL.getProtocol(), 2);
					// Bundle URLs are not file paths, so the bundle's "/lib" folder is rebuilt as
					// a URL and turned into a file: URL by FileLocator. The config jars are then
					// looked up there.
					URL anURL = new URL(classFileURL.getProtocol() + "://" + classFileURL.getHost() + 
							":" + classFileURL.getPort() + "/lib");
					URL libURL = FileLocator.toFileURL(anURL); 
					path = libURL.toString();
					log.log("class XMLDSIGConfig: constructor: bdcConfig path:" + path, 2);

				} // if (path.indexOf("bundleresource:") >= 0)
				
				String fullClassName = XMLDSIGConfig.class.getName();
				String filePathFromClassName = '/' + fullClassName.replace('.', '/');
				// This cuts the package path of this class off the URL, so the path ends at the
				// classpath root, which is a directory or "....jar!".
				int filePathStartIndex = path.indexOf(filePathFromClassName);
				if (filePathStartIndex >= 0)
				       path = path.substring(0, filePathStartIndex);

				// strip the file: URL prefix
				int pos = path.indexOf("file:/");
				if (pos >= 0)
				{
					int lenFileURL = "file:".length();
					path = path.substring(pos + lenFileURL);
				}

				// jar entry delete
				if (path.indexOf(".jar!") >= 0)
				{
					// If the class sits in a jar, the jar name is cut off so the config jars are
					// looked for beside it. For example, "/opt/app/conn.jar!" becomes "/opt/app".
					int lastSeperatorPos = path.lastIndexOf('/');
					path = path.substring(0, lastSeperatorPos);
				}
				
				String jar = path + "/" + BDC_CONFIG;
				log.log("class XMLDSIGConfig: constructor: jar:" + jar, 2);

				String jar_Racon = path + "/" + System.getProperty("bdc.alt.dsig.config");
				log.log("class XMLDSIGConfig: constructor: jar_Racon:" + jar_Racon, 2);

				// if directly started in Eclipse the connector is loaded with bundle loader.
				// so here is a need to additional check the path.
				if (isInBundle == false)
				{
					// URL decode
					UrlDecoder urlDecoder = new UrlDecoder();
					jar = urlDecoder.decode(jar, "UTF-8");
					jar_Racon = urlDecoder.decode(jar_Racon, "UTF-8");
				} // if (path.indexOf("bundleresource:") < 0)
				
				log.log("class XMLDSIGConfig: constructor: url-decoded:" + jar, 2);
				log.log("class XMLDSIGConfig: constructor: url-decoded-Racon:" + jar_Racon, 2);
				
				// verify sig
				boolean isMbsConfigSigOk = false;
				File aFile = null;
				// Methods starting with "rac" read the alternative jar named by the
				// bdc.alt.dsig.config property and check it against the CA certificate. All others
				// read bdcConfig.jar and check it against the fixed signer certificate.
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

				if (isMbsConfigSigOk == false)
				{
					log.log("class XMLDSIGConfig: constructor: invalid signature",  2);
					throw new MBSException("Config has invalid signature", -2147483647);
				} // if (isMbsConfigSigOk == false)

				// read properties
				log.log("class XMLDSIGConfig: constructor: before jarfile",  2);
				// The jar stays open after construction because TransformStep.openTransform reads
				// its transform files from it later.
				jarFile = new JarFile(aFile);

				log.log("class XMLDSIGConfig: getEntry: " + props,  2);
				ZipEntry ze = jarFile.getEntry(props);
				if (ze == null)
					throw new MBSException("Resource-file " + props + " not found.", -2147483628);
								
				propIS = jarFile.getInputStream(ze);
				
				log.log("class XMLDSIGConfig: constructor: after isProps",  2);
			} // for resource of class

			if (propIS == null)
				throw new MBSException("Properties-file " + props + " not found(1).", -2147483628);

			Properties configProperties = new Properties();
			configProperties.load(propIS);
			log.log("class XMLDSIGConfig: constructor: after load",  2);

			NamespaceDecls = configProperties.getProperty("NamespaceDecls");
			if (NamespaceDecls == null)
				throw new MBSException("NamespaceDecls Property not found.", -2147483647);
			log.log("class XMLDSIGConfig: constructor: after namespace decls",  2);

			Position = configProperties.getProperty("Position");
			if (Position == null)
				throw new MBSException("Position Property not found.", -2147483647);
			log.log("class XMLDSIGConfig: constructor: after Position",  2);

			// Transforms are numbered from 1 and reading stops at the first missing number, so at
			// most 9 are read. With Transform_1, Transform_2 and Transform_4, only 1 and 2 are
			// used.
			for (int i = 1; i < MAX_TRANSFORMS; i++)
			{
				String transform = configProperties.getProperty("Transform_" + i);
				if (transform == null)
					break;
				// Every Transform_i that is present needs a matching Transform_i_Type, or
				// construction fails.
				String transformType = configProperties.getProperty("Transform_" + i + "_Type");
				if (transformType == null)
					throw new MBSException("Transform_" + i + "_Type Property not found.", -2147483647);
				TransformStep currTransformStep = new TransformStep(transformType, transform);
				if (currTransformStep.isXslt())
					availableXSLT = true;
				aTransforms.add(currTransformStep);
			}
			log.log("class XMLDSIGConfig: constructor: after transforms",  2);
		}
		catch (MBSException meex) {
			throw meex;
		}
		catch (IOException ioex) {
			throw new MBSException("IOException in XMLDSIG-Config:" + ioex.getMessage(), -2147483647);
		}
		catch (Exception generalEx) {
			throw new MBSException("Exception in XMLDSIG-Config:" + generalEx.getMessage(), -2147483647);
		}
		finally {
			// Only the properties stream is closed here, and errors while closing it are ignored.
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
		// Each call returns a new array, so callers cannot change the list, but the steps and
		// their caches are shared.
		TransformStep[] transforms = new TransformStep[aTransforms.size()]; 
		return (TransformStep[]) aTransforms.toArray(transforms);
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
		HashMap namespaceMap = new HashMap();

		String readDecl = "", readURI = "";
		// NamespaceDecls holds space-separated pairs: "prefix uri prefix uri". With an odd token
		// count, the last prefix keeps the URI read for the previous prefix, or "" if it is the
		// only token.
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
			// This one slot holds either the signer certificate or the CA certificate. A parse
			// failure is only logged and leaves the slot null.
			X509Certificate[] aCerts = new X509Certificate[1];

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
			// An unsigned jar throws instead of returning false, so callers see a distinct
			// message.
			if (jarVerifier.isSignedJar() == false)
			{
				// jar is not signed
				log.log("class XMLDSIGConfig: verifyConfig: not signed", 2);
				throw new MBSException("Config not signed.", -2147483647);
			}
			log.log("class XMLDSIGConfig: verifyConfig: after isJarSigned:", 2);

			try
			{
				boolean bSignatureOK = false;

				// check signature and certificate
				if (mbsCertBinary != null)
				{
					// The jar must verify against the given signer certificate itself.
					bSignatureOK = jarVerifier.verify(aCerts);
				}
				else
				{
					// With the CA, the jar is first checked against its own embedded signer
					// certificate. That signer must then be signed by the CA key. Any failure
					// there marks the jar untrusted, including a CA certificate that failed to
					// parse and left aCerts[0] null.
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
				throw new MBSException("Config not valid. Exception:" + generalEx.getMessage(), -2147483647);
			}
		}
		catch (MBSException meex) {
			throw meex;
		}
		catch (Exception generalEx) {
			throw new MBSException("Exception in verifyConfig:" + generalEx.getMessage(), -2147483647);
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
		return new byte[] {
		};
	}

	/**
	 * CA certificate (for alternative configurations). 
	 * 
	 * @return binary CA certificate
	 */
	public byte[] getCaCertificate()
	{
		return new byte[] {
		};
	}	
	
	/**
	 * encapsulates the single transform step(s).
	 * 
	 *
	 */
	class TransformStep
	{
		private String type;
		private String path;
		private boolean xslt;
		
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
				// Type names are compared case-sensitively. Only "XSLT", "XPATH2" and "C14N" are
				// accepted.
				throw new MBSException("Transform_Type invalid value:" + aType, -2147483647);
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
				// Placeholder expansion runs only on the first open of a step. Later calls return
				// the bytes built from the first document and identifiers, whatever arguments they
				// pass.
				if (cachedBytes == null)
				{
					String fn = XMLDSIGMethod + "/" + path;
					ZipEntry ze = jarFile.getEntry(fn);
					InputStream openedTransform = jarFile.getInputStream(ze);
					if (openedTransform == null)
						throw new MBSException("TransformFile " + fn + " not found.", -2147483647);

					String xslt = CertificateDateConverter.readAll(openedTransform);
					openedTransform.close();
					
					// Expansion errors are ignored, so the transform is then used with its
					// placeholders partly or wholly unexpanded.
					if (isQualifiedSignature)
					{
						try {
							xslt = expandQualifiedPlaceholders(xmlDoc, xslt, 
									namespaceDecls, signatureIdentifiers);
						} catch (Exception pae) {
						}
					}
					else
					{
						try {
							xslt = expandPlaceholders(xmlDoc, xslt, 
									namespaceDecls, signatureIdentifiers);
						} catch (Exception pae) {
						}
					}					
					
					// The cached form is UTF-8 bytes, so readers of the returned stream must
					// decode it as UTF-8.
					cachedBytes = xslt.getBytes("UTF-8");
				}
				return new ByteArrayInputStream(cachedBytes);
			} catch (IOException ioex) {
				throw new MBSException("TransformFile, IOException:" + ioex.getMessage(), -2147483647);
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

		/**
		 * release() has an empty body here, so finalization does nothing else.
		 */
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
			int sequenceNumber = 0;
			
			// bdc_last()
			int lastTagPos = -1;
			if ((lastTagPos = xslt.indexOf("bdc_last()")) >= 0)
			{
				String xPath = "";
				// The XPath is the text between the last double quote before bdc_last() and the
				// character just before it. For example, "//ebz:Item[bdc_last()]" gives
				// "//ebz:Item". The count of matching nodes then replaces every bdc_last() in the
				// text, not only this first one.
				int quotPos = xslt.lastIndexOf('"', lastTagPos);
				if (quotPos >= 0)
				{
					xPath = xslt.substring(quotPos + 1, lastTagPos - 1);
				}

				// eval last
				XPathUtilsInterface tpi = XPathUtilsInterface.getInstance();
				tpi.setupContext(xPath, xmlDoc.getDocumentElement(), 
						namespaceDecls, null);
				
				NodeList nl = tpi.selectNodeSet(xmlDoc.getDocumentElement());
				if (nl != null)
				{
					sequenceNumber = nl.getLength();
					signatureIdentifiers.sequenceNumber = sequenceNumber;
				}

				// The parentheses are escaped because replaceAll takes a regular expression. When
				// no node matches, the value is 0.
				xslt = xslt.replaceAll("bdc_last\\(\\)", "" + sequenceNumber);
			}

			// bdc_include_by_ID()
			if (xslt.indexOf("bdc_include_by_ID()") >= 0)
			{
				XPathUtilsInterface tpi = XPathUtilsInterface.getInstance();
				// The Id of the AddtlSgntrInf element under Position replaces bdc_include_by_ID()
				// and is kept as idPrefix. If the element or its Id is missing or empty, the
				// placeholder stays in the text.
				tpi.setupContext(Position + "/ebz:AddtlSgntrInf", 
						xmlDoc.getDocumentElement(), namespaceDecls, null);
				Element aDatablock = tpi.selectElement(xmlDoc.getDocumentElement());
				if (aDatablock != null)				
				{
					String aDatablockID = aDatablock.getAttribute("Id");
					if ((aDatablockID != null) && (aDatablockID.length() > 0))
					{
						signatureIdentifiers.idPrefix = aDatablockID;
						xslt = xslt.replaceAll("bdc_include_by_ID\\(\\)", aDatablockID);
					}
				} // if (aDatablock != null)	
			}

			return xslt;
		}

		private String expandQualifiedPlaceholders(Document xmlDoc, String xslt, String namespaceDecls,
				SignatureIdentifiers signatureIdentifiers) throws Exception
		{
			int sequenceNumber = 0;
			
			// bdc_last()
			if (xslt.indexOf("bdc_last()") >= 0)
			{
				XPathUtilsInterface tpi = XPathUtilsInterface.getInstance();
				// In the qualified case, bdc_last() counts every ebz:StsRpt element in the
				// document, not a path taken from the transform text.
				tpi.setupContext("//ebz:StsRpt", 
						xmlDoc.getDocumentElement(), namespaceDecls, null);
				NodeList nl = tpi.selectNodeSet(xmlDoc.getDocumentElement());
				if (nl != null)
				{
					sequenceNumber = nl.getLength();
					signatureIdentifiers.sequenceNumber = sequenceNumber;
				}
				
				xslt = xslt.replaceAll("bdc_last\\(\\)", "" + sequenceNumber);
			}
			
			// The Id lookup runs even without a placeholder. Here it only sets idPrefix and never
			// changes the text.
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
