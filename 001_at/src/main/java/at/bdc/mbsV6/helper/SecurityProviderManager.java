/*
 * Registers the IAIK and ECC security providers, configures the IXSIL XML signature engine, and
 * hands out random number generators from the IAIK provider. getInstance creates the single
 * instance on first use, whose constructor adds the providers and runs initXmlDsig; later calls
 * run initXmlDsig again whenever the system property IXSIL.BDC.MODUL does not hold this class's
 * module name. That property is the shared state: initXmlDsig writes the module name before
 * configuring IXSIL and clears it if configuration throws, so the next getInstance tries again.
 * getSecureRandom depends on the IAIK provider having been added by the constructor.
 */
package at.bdc.mbsV6.helper;

import at.bdc.mbsV6.exceptions.ErrorCodes;
import at.bdc.mbsV6.exceptions.MBSException;

import iaik.ixsil.init.IXSILInit;
import iaik.security.ecc.provider.ECCProvider;
import iaik.security.provider.IAIK;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Properties;

/**
 * This class is responsible for initializing the security mechanisms
 * <br>
 * (providers, xml dsig).<p>
 */
public class SecurityProviderManager {
    /**
     * Created lazily by getInstance; stays null until the first call.
     */
    private static SecurityProviderManager instance = null;
    /**
     * Level 2 marks progress steps, level 0 the failure and re-initialisation messages.
     */
    private Logger logger = Logger.getInstance();
    /**
     * Written into IXSIL.BDC.MODUL by initXmlDsig and compared by getInstance to detect that some
     * other value has replaced it since the last configuration.
     */
    private static final String moduleName = "MBSEngine - sign";

    /** protected constructor
     *
     */
    protected SecurityProviderManager(){
        
        logger.log("class SecProvider: constructor",2);
        // add security providers
        Security.addProvider(IAIK.getInstance());
        // IAIK is added first, then ECC; Security.addProvider appends each at the end of the
        // preference order, and if a provider of the same name is already installed it changes
        // nothing and returns -1.
        Security.addProvider(new ECCProvider());
        logger.log("class SecProvider: after addProvider",2);
        // initXmlDsig catches its own exceptions, so a failed XML signature setup still yields an
        // instance; the cleared system property then makes the next getInstance retry.
        initXmlDsig(); // init the XML DSIG implementation
        logger.log("class SecProvider: after initXMLDSIG",2);
    }

    /**
     * singleton pattern; re-initializes XML DSIG if another module changed it
     * @return the single instance
     */
    public static SecurityProviderManager getInstance(){
        // On the first call construction sets IXSIL.BDC.MODUL through initXmlDsig, so the property
        // check is needed only on later calls.
        if (instance == null){
            instance = new SecurityProviderManager();
        }else{

            // Null here means either nothing has set the property or initXmlDsig cleared it after
            // a failure.
            String lastModulName = System.getProperty("IXSIL.BDC.MODUL");
            // Example: if the property is absent or holds any name other than moduleName,
            // initXmlDsig runs again and resets it to moduleName; if it equals moduleName, the
            // existing configuration is kept.
            if (lastModulName == null || !lastModulName.equals(moduleName)){
                instance.logger.log("class SecProvider: initXMLDSIG: prop missmatch: "+lastModulName+" -> reinit",0);
                instance.initXmlDsig();
            }
        }
        return instance;
    }

    /**
     * init the xml dsig engine
     */
    @SuppressWarnings("deprecation")
	private void initXmlDsig(){
        try {
            String dir = System.getProperty("user.dir");
            // correct filesystem specific char e.g. "ss" has to be "%c3%9f", a space "%20"
            dir = URLEncoder.encode(dir.replace('\\','/'),"UTF-8").replace("+", "%20");
            // Set before IXSILInit.init runs; if anything after this throws, the catch clears it
            // again so getInstance sees null and retries.
            System.setProperty("IXSIL.BDC.MODUL",moduleName);

            // General engine settings: message locale, where further property files lie, the
            // implementing classes for the algorithm factory, key manager, DOM and XPath helpers
            // and canonical serialisation, namespace prefixes, parser error reporting and the
            // signature schema path.
            Properties properties = new Properties();
            properties.setProperty("IXSILException.ISOLanguageCode", "en");
            properties.setProperty("IXSILException.ISOCountryCode", "US");
            // A fixed location that does not depend on the working directory, unlike the schema
            // path built from dir.
            properties.setProperty("location.initProperties", "file:/c:/");
            properties.setProperty("location.algorithmsProperties",
            "algorithms.properties");
            properties.setProperty("location.keyManagerProperties",
            "keyManager.properties");
            // set the AlgorithmFactory implementing class
            properties.setProperty("AlgorithmFactory.ImplementingClass",
            "iaik.ixsil.algorithms.AlgorithmFactoryDefaultImpl");
            // set the VerifierKeyManager implementing class
            properties.setProperty("VerifierKeyManager.ImplementingClass",
            "iaik.ixsil.keyinfo.KeyManagerImpl");
            // set the Namespace prefix for the XMLSignature namespace
            properties.setProperty("namespacePrefix.XMLSignature", "dsig:");
            // set the Namespace prefix for the XMLSchemaInstance namespace
            properties.setProperty("namespacePrefix.XMLSchemaInstance", "xsi:");
            // set the DOMUtils implementing class
            properties.setProperty("DOMUtils.ImplementingClass",
            "iaik.ixsil.util.DOMUtilsImpl");
            // set the flag, that warnings of occurrs during parsing should be reported
            properties.setProperty("DOMUtils.ErrorHandler.reportWarnings", "true");
            // set the flag, that errors of occurrs during parsing should be reported
            properties.setProperty("DOMUtils.ErrorHandler.reportErrors", "true");
            // set the flag, that fatal errors occurs during parsing should be reported
            properties.setProperty("DOMUtils.ErrorHandler.reportFatalErrors", "true");
            // set the DOMUtils SignatureSchema location
            properties.setProperty("DOMUtils.SignatureSchema",
            "file:///"+dir+"/config/schemas/inline_signature.xsd");
            // set the xpathutils implementing class
            properties.setProperty("XPathUtils.ImplementingClass",
            "iaik.ixsil.util.XPathUtilsImpl");
            // set the CanonicalXMLSerializer implementing class
            properties.setProperty("CanonicalXMLSerializer.CanonicalXMLImplementingClass",
            "iaik.ixsil.util.CanonicalXMLSerializerImpl");
            // set the CanonicalXMLSerializer for ExclusiveCanonicalXML
            properties.setProperty("CanonicalXMLSerializer.ExclusiveCanonicalXMLImplementingClass",
            "iaik.ixsil.util.CanonicalXMLSerializerImpl");

            // Maps algorithm URIs, each prefixed by its kind (Canonicalization, Signature, Digest,
            // Transform), to the IXSIL class that implements it.
            Properties tproperties = new Properties();
            tproperties.setProperty("Canonicalization.http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
            "iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXML");
            tproperties.setProperty("Canonicalization.http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",
            "iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXMLWithComments");
            tproperties.setProperty("Canonicalization.http://www.w3.org/2001/10/xml-exc-c14n#",
            "iaik.ixsil.algorithms.CanonicalizationAlgorithmImplExclusiveCanonicalXML");
            tproperties.setProperty("Canonicalization.http://www.w3.org/2001/10/xml-exc-c14n#WithComments",
            "iaik.ixsil.algorithms.CanonicalizationAlgorithmImplExclusiveCanonicalXMLWithComments");
            // After IXSILInit.init has received this table, setAlgorithmProperty assigns this same
            // rsa-sha1 URI to MySignatureAlgorithmImplRSA, and sets the sha1 digest URI again to
            // the class given below.
            tproperties.setProperty("Signature.http://www.w3.org/2000/09/xmldsig#rsa-sha1",
            "iaik.ixsil.algorithms.SignatureAlgorithmImplRSA");
            tproperties.setProperty("Signature.http://www.w3.org/2000/09/xmldsig#dsa-sha1",
            "iaik.ixsil.algorithms.SignatureAlgorithmImplDSA");
            tproperties.setProperty("Signature.http://www.w3.org/2000/09/xmldsig#hmac-sha1",
            "iaik.ixsil.algorithms.SignatureAlgorithmImplHMAC");
            tproperties.setProperty("Digest.http://www.w3.org/2000/09/xmldsig#sha1",
            "iaik.ixsil.algorithms.DigestAlgorithmImplSHA1");
            tproperties.setProperty("Transform.http://www.w3.org/TR/2001/REC-xml-c14n-20010315",
            "iaik.ixsil.algorithms.TransformImplCanonicalXML");
            tproperties.setProperty("Transform.http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments",
            "iaik.ixsil.algorithms.TransformImplCanonicalXMLWithComments");
            tproperties.setProperty("Transform.http://www.w3.org/2001/10/xml-exc-c14n#",
            "iaik.ixsil.algorithms.TransformImplExclusiveCanonicalXML");
            tproperties.setProperty("Transform.http://www.w3.org/2001/10/xml-exc-c14n#WithComments",
            "iaik.ixsil.algorithms.TransformImplExclusiveCanonicalXMLWithComments");
            tproperties.setProperty("Transform.http://www.w3.org/2000/09/xmldsig#base64",
            "iaik.ixsil.algorithms.TransformImplBase64Decode");
            tproperties.setProperty("Transform.http://www.w3.org/TR/1999/REC-xpath-19991116",
            "iaik.ixsil.algorithms.TransformImplXPath");
            tproperties.setProperty("Transform.http://www.w3.org/2000/09/xmldsig#enveloped-signature",
            "iaik.ixsil.algorithms.TransformImplEnvelopedSignature");
            tproperties.setProperty("Transform.http://www.w3.org/TR/1999/REC-xslt-19991116",
            "iaik.ixsil.algorithms.TransformImplXSLT");
            tproperties.setProperty("Transform.http://www.w3.org/2002/06/xmldsig-filter2",
            "iaik.ixsil.algorithms.TransformImplXPath2");


            // Key-info settings: a provider class per KeyInfo child element, the Subelement.01 to
            // .03 sequence naming KeyValue, X509Data and RetrievalMethod, and the trust manager
            // class for the X509Data provider; all three tables go together to IXSILInit.init.
            Properties kProperties = new Properties();
            kProperties.setProperty("http://www.w3.org/2000/09/xmldsig#:X509Data",
            "iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data");
            kProperties.setProperty("http://www.w3.org/2000/09/xmldsig#:KeyValue",
            "iaik.ixsil.keyinfo.KeyProviderImplKeyValue");
            kProperties.setProperty("http://www.w3.org/2000/09/xmldsig#:RetrievalMethod",
            "iaik.ixsil.keyinfo.retrieval.KeyProviderImplRetrievalMethod");
            kProperties.setProperty("Subelement.01",
            "http://www.w3.org/2000/09/xmldsig#:KeyValue");
            kProperties.setProperty("Subelement.02",
            "http://www.w3.org/2000/09/xmldsig#:X509Data");
            kProperties.setProperty("Subelement.03",
            "http://www.w3.org/2000/09/xmldsig#:RetrievalMethod");
            kProperties.setProperty(
            "KeyProviderImplX509Data.X509TrustManagerDefaultImplementingClass",
            "iaik.ixsil.keyinfo.x509.X509TrustManagerDummyImpl");

            // now init the IXSIL engine
            IXSILInit.init(properties, tproperties, kProperties);

            // add our own signature methods
            IXSILInit.setAlgorithmProperty("Signature.http://www.w3.org/2000/09/xmldsig#rsa-sha1",
            "MySignatureAlgorithmImplRSA");

            // add our own digest methods
            IXSILInit.setAlgorithmProperty("Digest.http://www.w3.org/2000/09/xmldsig#sha1",
            "iaik.ixsil.algorithms.DigestAlgorithmImplSHA1");

            // disable the output of all debugging information
            IXSILInit.setPrintDebugLog(false);
        }catch (Exception e) {
            // Any failure while encoding the path or configuring IXSIL ends up here; it is logged
            // rather than rethrown, so callers of getInstance still receive an instance whose XML
            // signature setup may be incomplete.
            logger.log("class SecProvider: initXMLDSIG: Exception:"+e.getMessage(),0);
            // the next getInstance initializes again
            System.clearProperty("IXSIL.BDC.MODUL");
        }
    }

    /** getSecureRandom
     * returns SecureRandom
     * SHA512PRNG-FIPS186
     * 
     * @return the random number generator
     * @throws at.bdc.mbsV6.exceptions.MBSException
     */
    public SecureRandom getSecureRandom() throws MBSException{
        SecureRandom random = null;
        try{
            // Each call asks the provider registered under the name IAIK for a new
            // SHA512PRNG-FIPS186 generator; this works only if the constructor's registration of
            // IAIK took effect.
            random = SecureRandom.getInstance("SHA512PRNG-FIPS186","IAIK");
            
            logger.log("class SecProvider: getSecureRandom: after SecureRandom.getInstance",2);
            return random;
        }catch(Exception e){

            // A missing provider and an unknown algorithm are both reported as
            // MBS_UNEXPECTED_ERROR (0x80000001), with the original exception message appended to
            // the text.
            throw new MBSException("SecProvider: getSecureRandom: Random-Number generator not initialized:" +e.getMessage(), ErrorCodes.MBS_UNEXPECTED_ERROR);
        }
    }
}
