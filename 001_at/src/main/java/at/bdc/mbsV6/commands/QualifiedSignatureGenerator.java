/*
 * Produces a qualified XML signature over a caller-supplied XML document using a signature key
 * held on a smart card. The constructor parses the document and loads the XMLDSIGConfig for the
 * given method. prepareSignature reads the certificate, hash algorithm and auth data from the
 * card, builds an IXSIL Signer with one or two references and the configured transform chain, and
 * runs that chain to get the display data, which it validates. It also stores the bytes the card
 * must sign. After that, showViewer, isSecureReader and isCertExpired can be used, and
 * sign(Window, PinInputListener) gets the card signature, adds KeyInfo and the signature value,
 * and serializes the result. All of these share state through the fields set in prepareSignature,
 * so it must run first, and releaseCard frees the card afterwards.
 */
package at.bdc.mbsV6.commands;

import at.bdc.mbsV6.display.DisplayDataValidator;
import at.bdc.mbsV6.display.DataViewer;
import at.bdc.mbsV6.MBSEngine;
import at.bdc.mbsV6.exceptions.ErrorCodes;
import at.bdc.mbsV6.exceptions.MBSException;
import at.bdc.mbsV6.helper.CertificateDateConverter;
import at.bdc.mbsV6.helper.Logger;
import at.bdc.mbsV6.locale.LocaleManager;
import at.bdc.mbsV6.pki.DigestAlgorithmImplSHA256;
import at.bdc.mbsV6.pki.card.CardAccess;
import at.bdc.mbsV6.pki.card.EcdsaSignatureAlgorithm;
import at.bdc.mbsV6.pki.card.PinInputListener;
import at.bdc.mbsV6.pki.card.RsaSignatureAlgorithm;

import iaik.ixsil.algorithms.CanonicalizationAlgorithmImplCanonicalXML;
import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.algorithms.Transform;
import iaik.ixsil.algorithms.TransformImplCanonicalXML;
import iaik.ixsil.algorithms.TransformImplXPath2;
import iaik.ixsil.core.Position;
import iaik.ixsil.core.Signer;
import iaik.ixsil.core.SignerReference;
import iaik.ixsil.core.SignerSignature;
import iaik.ixsil.core.SignerSignedInfo;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.init.IXSILInit;
import iaik.ixsil.keyinfo.KeyManagerImpl;
import iaik.ixsil.keyinfo.x509.KeyProviderImplX509Data;
import iaik.ixsil.keyinfo.x509.X509Data;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.security.ecc.interfaces.ECDSAPublicKey;
import iaik.x509.X509Certificate;

import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.StringWriter;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.transform.Source;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class QualifiedSignatureGenerator {
	
	private ResourceBundle resourceBundle = null;
	
	private Logger logger;
	
	private String xmlDsigMethod = null;
	private XMLDSIGConfig xmlDsigConfig = null;
	
	private CardAccess card = null;
	/**
	 * Hash algorithm identifier reported by the card; it is passed to the signature algorithm
	 * constructor and again to card.sign, so both sides use the same value.
	 */
	private int hashAlgorithm;
	/**
	 * Bytes returned by card.getAuthData in prepareSignature; they are only handed back to
	 * card.sign.
	 */
	private byte[] cardNumber;
	private Document document = null;
	/**
	 * Raw input kept as text so that the first XSLT transform step can feed its UTF-8 bytes to the
	 * reference as explicit data.
	 */
	private String xmlDocument = null;
	private X509Certificate certificate;
	/**
	 * Snapshot of the signer's document taken in prepareSignature; namespace redistribution and
	 * the key providers built in sign() both operate on it.
	 */
	private Document signedDocument = null;
	private Signer signer = null;
	private SignerSignature signerSignature = null;
	/**
	 * Bytes taken from the signature algorithm after signerSignature.sign(); sign(Window, ...)
	 * passes them to the card as the data to sign.
	 */
	private byte[] signatureValue;
		
	/**
	 * Output of the transform chain; it has already passed checkDisplayData by the time showViewer
	 * shows it.
	 */
	private String displayData = null;
	 
	/** 
	* Constructor
	*
	*/
	public QualifiedSignatureGenerator(CharSequence sXMLDSIGMethod, CharSequence sXMLDoc) throws MBSException {
		// Both arguments are required, and a null one fails with MBS_REQUEST_PARAMETER_INVALID.
		// The method is checked and its config is loaded before the document is checked, so a bad
		// method fails first.
		logger = Logger.getInstance();
		logger.log("class GenerateSignatureQual: constructor", 2);
		resourceBundle = LocaleManager.getInstance().getBundle(); 
	 	 
	  	if(sXMLDSIGMethod == null){
	  		throw new MBSException("Parameter XMLDSIGMethod not set", ErrorCodes.MBS_REQUEST_PARAMETER_INVALID);		
	  	} else {
			xmlDsigMethod = (sXMLDSIGMethod.toString());
	  	}
	
		logger.log("class GenerateSignatureQual: constructor before XMLDSIGConfig", 2);
		
	  	xmlDsigConfig = new XMLDSIGConfig(xmlDsigMethod, "Qual");
	  	
	  	logger.log("class GenerateSignatureQual: constructor after XMLDSIGConfig", 2);
		  	
		logger.log("class GenerateSignatureQual: constructor before createdocument", 2);
	 	  	 
	  	if(sXMLDoc == null) {

	    	throw new MBSException("Parameter XMLDoc not set", ErrorCodes.MBS_REQUEST_PARAMETER_INVALID);		 
	  	} else {
	 		// The string is parsed into the DOM right after this; the signer and all transforms
	 		// work on that DOM.
	 		xmlDocument = sXMLDoc.toString();
	  	}

	  	//create document from input string

	   	document = CertificateDateConverter.createDocument(xmlDocument);
	  		
	  	logger.log("class GenerateSignatureQual: constructor after createdocument", 2);


	}
	
	
	/**
	 * Each later call depends on the fields filled here: card, certificate, hashAlgorithm,
	 * cardNumber, signer, signerSignature, signedDocument, displayData and signatureValue. Any
	 * non-MBSException failure is wrapped as MBS_UNEXPECTED_ERROR, and MBSExceptions pass through
	 * unchanged.
	 */
	public void prepareSignature() throws MBSException {		
		logger.log("class GenerateSignatureQual: process: start", 2);						
		try {
			
			//read signature certificate
						
			try {
		
				logger.log("class GenerateSignatureQual: before card.getInstance", 2);
				
				card = CardAccess.getInstance();                 

				
				logger.log("class GenerateSignatureQual: before card.changeToSignature", 2);
				
				
				// A non-zero status is thrown inside this inner try, so it goes through the same
				// error-code-to-message mapping as card exceptions.
				int iSignatureSucceded = card.changeToSignature();

				if (iSignatureSucceded != 0) {
						
					throw new MBSException("cannot change to Application.", iSignatureSucceded);

				} 
												
				logger.log("class GenerateSignatureQual: before card.readSignatureCertificate", 2);
				
				//read certificate
                
                byte[] byteSigCert = card.readSignatureCertificate();                    
                 
				// Parsing happens here, so a malformed certificate surfaces as a generic exception
				// from the outer catch, not as a card error.
				certificate = new X509Certificate(byteSigCert);

				
				logger.log("class GenerateSignatureQual: before card.getHashAlg", 2);
				
                //get hash algorithm
                
                hashAlgorithm = card.getHashAlg(); 

				
				logger.log("class GenerateSignatureQual: before card.getCardNumber", 2);
				
                //get card number
               
                cardNumber = card.getAuthData();



			} catch (MBSException me) {
											
				// Only the message text is replaced by a localized bundle entry; the original
				// error code is kept on the rethrown exception.
				int errorCode = me.getErrorCode();
				
				String msg = me.getMessage();
				
				logger.log("class GenerateSignatureQual: process: read certificate, error:" + errorCode + ", msg:" + msg, 0);

				
				String msgerr = "";

				// Masking an int with 0xFFFFFFFF keeps all 32 bits, so each branch is an exact
				// match on the code. Aborted and user-cancelled both map to Signature_30, crypto
				// failure and invalid card both map to Signature_20, and any other code maps to
				// Signature_60.
				if ( ( (errorCode & 0xFFFFFFFF) == ErrorCodes.MBS_NO_TERMINAL ) ) {

					msgerr = resourceBundle.getString("Signature_10");	
																																										
				} else if ( ( (errorCode & 0xFFFFFFFF) == ErrorCodes.MBS_CRYPTO_OPERATION_FAILED ) ) {

	            	msgerr = resourceBundle.getString("Signature_20");	
				
				} else if ( ( (errorCode & 0xFFFFFFFF) == ErrorCodes.MBS_FUNCTION_ABORTED) ) {

					msgerr = resourceBundle.getString("Signature_30");	
	
				} else if ( ( (errorCode & 0xFFFFFFFF) == ErrorCodes.MBS_OPERATION_INVALID ) ) {

					msgerr = resourceBundle.getString("Signature_40");	
	

				} else if ( ( (errorCode & 0xFFFFFFFF) == ErrorCodes.MBS_FILE_NOT_FOUND ) ) {
				
					msgerr = resourceBundle.getString("Signature_50");	
				
	
				} else if ( ( (errorCode & 0xFFFFFFFF) == ErrorCodes.MBS_CANCELED_BY_USER ) ) {
				
					msgerr = resourceBundle.getString("Signature_30");	
				
								
				} else if ( ( (errorCode & 0xFFFFFFFF) == ErrorCodes.MBS_INVALID_CARD ) ) {
				
					msgerr = resourceBundle.getString("Signature_20");	
				
													
				} else {

				 	msgerr = resourceBundle.getString("Signature_60");	
		
				}
				
	   			throw new MBSException(msgerr, errorCode);

			}

			int iTokenCount = 999999;
		
			// Everything after the first space in the declaration string must equal the namespace
			// URI of the input's root element. For example, "xmlns:x urn:a" yields "urn:a". With
			// no space, indexOf gives -1, so the whole string is compared. A root element without
			// a namespace yields null, never matches, and is rejected with MBS_XML_INVALID.
			String txtNamespaceDecls = xmlDsigConfig.getNamespaceDecls();
		
		    //get signature xmlns
			
			String xmlNS = document.getDocumentElement().getNamespaceURI();
			
			//check if both self and declared xmlns equals
			
			if (!txtNamespaceDecls.substring(txtNamespaceDecls.indexOf(" ") + 1).equals(xmlNS)) {
				
				String errtext = "unknown namespace found: '" + xmlNS +	"' - wrong identifier '" + xmlDsigConfig.getXMLDSIGMethod() + "' or new signature configuration needed.";
	
				logger.log("class GenerateSignatureMAC: process ns: Exception: " + errtext, 0);
	
				throw new MBSException(errtext, ErrorCodes.MBS_XML_INVALID);
	
			}


			
			logger.log("class GenerateSignatureQual: process: before position", 2);

			//holds the position where signature must be added (with index)
			
			Position position = new Position(xmlDsigConfig.getPosition(),  txtNamespaceDecls, iTokenCount);
																	
			//URI for ixsil library
		
  	  		URI signatureURI = new URI("xmldsig", null, "mbs-xml-signature", null, null);

  	
			logger.log("class GenerateSignatureQual: process: before signer", 2);

			//signer for ixsil library						
			
			signer = new Signer(document, signatureURI, position);
	
	
			logger.log("class GenerateSignatureQual: process: before getSignature", 2);

			//get signature
	
			signerSignature = signer.getSignature();
	
			//holds the data (signed info headers) to be signed
	
			SignerSignedInfo signerSignedInfo = signerSignature.getSignerSignedInfo();
	
			logger.log("class GenerateSignatureQual: process: before canonicalization", 2);

				
			// Canonicalization of SignedInfo is fixed to Canonical XML 1.0, whatever the config
			// says.
			CanonicalizationAlgorithmImplCanonicalXML canonicalizationAlgorithm = new CanonicalizationAlgorithmImplCanonicalXML();
	
			
			canonicalizationAlgorithm.setURI( new URI ( "http://www.w3.org/TR/2001/REC-xml-c14n-20010315" )  );
						
	  	 	signerSignedInfo.setCanonicalizationAlgorithm(canonicalizationAlgorithm);
				
						
			//set the signature algorithm
			 
			SignatureAlgorithm signatureAlgorithm = null;
		
			// Records which branch was taken so the same concrete algorithm class can be cast back
			// after signing.
			boolean isRSAAlgorithm = false;
					
			// Only an ECDSAPublicKey selects ECDSA; every other key type on the certificate goes
			// to the RSA algorithm.
			if ( certificate.getPublicKey() instanceof ECDSAPublicKey ) { 	
				signatureAlgorithm = new EcdsaSignatureAlgorithm(hashAlgorithm); 
			} else { 		            
				signatureAlgorithm = new RsaSignatureAlgorithm(hashAlgorithm);
				isRSAAlgorithm = true;			
			}
		    
			signerSignedInfo.setSignatureAlgorithm(signatureAlgorithm); 
			
		
			logger.log("class GenerateSignatureQual: process: before X509Data", 2);
					
	  	
			// Taken before references and KeyInfo are added; later calls such as the namespace
			// redistribution and KeyManagerImpl use this same document object.
			signedDocument = signer.toDocument();

			logger.log("class GenerateSignatureQual: process: before init Digest", 2);

			//create digest algorithm

			DigestAlgorithmImplSHA256 digestAlgorithm = new DigestAlgorithmImplSHA256();				
					
			//generate reference and add to SignerSignedInfo object 
								
			SignerReference reference = signerSignedInfo.createReference();
				
			// One SHA-256 digest instance is shared by the main reference and by every stylesheet
			// reference created below.
			reference.setDigestAlgorithm(digestAlgorithm);

			reference.setURI(new URI(""));
				
			//needed to generate unique id's
				
			SignatureIdentifiers signatureIdentifiers = new SignatureIdentifiers();
				
			// Insertion index for the next transform; it grows only for step types that actually
			// add a transform, so steps of any other type leave no gap in the chain.
			int trCount = 0;
				
			//the various transforms will be added to the reference step-by-step
	
			SignerReference extraReference = null;
	
			// A null array leaves the reference with no transforms; processTransforms is then
			// called with a count of zero.
			XMLDSIGConfig.TransformStep[] transforms = xmlDsigConfig.getTransforms();
				
			logger.log("class GenerateSignatureQual: process: before transforms", 2);

	
			if (transforms != null) {	
	
				logger.log("class GenerateSignatureQual: process: transforms available", 2);
	
				// Step types are matched exactly against "XSLT", "XPATH2" and "C14N". A step of
				// any other type is skipped, and the steps are added in config order.
				for (int i = 0; i < transforms.length; i++) {						
	
					logger.log("class GenerateSignatureQual: process: transforms " + i, 2);

					//XSLT_XPATH
			
					if (transforms[i].getType().equals("XSLT")) {

						logger.log("class GenerateSignatureQual: process: XSLT transform", 2);

						//build stylesheet
										
												
						String xslStr = buildStylesheet(transforms[i].getPath());		
																		
						// The generated wrapper only includes the configured path;
						// StyleSheetResolver answers that include with the configured step's
						// stream.
						Document xslDoc = CertificateDateConverter.createDocument(xslStr);
						
						
						XsltTransform xsltTransform = new XsltTransform(); 
						
						//get stylesheet root-element	
						
						xsltTransform.setStyleSheet(xslDoc.getDocumentElement(), new URI("http://base"));
	
						logger.log("class GenerateSignatureQual: process: init Stylesheetresolver", 2);
	
			
				        // Each step gets its own resolver bound to that step, and the shared
				        // SignatureIdentifiers holder is passed along with it.
				        xsltTransform.setURIResolver( new StyleSheetResolver(transforms[i], document, txtNamespaceDecls, signatureIdentifiers));
						
				        reference.insertTransformAt(xsltTransform, trCount);
							
						trCount++;
						
										
						// Only the first step, and only if it is XSLT, replaces the reference
						// input with the raw document bytes; later XSLT steps leave the reference
						// input as it is.
						if (i == 0) {
											
							//get the content as byte array and set them as inline data for the reference	
							byte[] contentBuffer = xmlDocument.getBytes("UTF-8");

							reference.setExplicitData(new ByteArrayInputStream(contentBuffer),false);
								
						}
				
						logger.log("class GenerateSignatureQual: process: create stylesheet reference", 2);

						//stylesheet is also one of the inputs for the digest calculation										
						extraReference = signerSignedInfo.createReference();
														
						// The stylesheet path becomes the URI of a second reference, so the
						// stylesheet content is digested alongside the document.
						extraReference.setURI(new URI(transforms[i].getPath()));
									
						// This opens the transform stream again, separately from the resolver, and
						// uses it as the explicit data for the stylesheet reference.
						extraReference.setExplicitData(transforms[i].openTransform(document, txtNamespaceDecls, signatureIdentifiers), false);
																			
						extraReference.setDigestAlgorithm(digestAlgorithm);
							
						logger.log("class GenerateSignatureQual: process: after add transform", 2);

							
					} // if
					
					//transformation is done via xpath expressions
					
					if (transforms[i].getType().equals("XPATH2")) {
								
						//get XPath transform	
						logger.log("class GenerateSignatureQual: process: XPATH2 transform", 2);

						// For XPATH2 steps the configured stream is read fully into a string and
						// used as a filter expression.
						String xPathExpression = CertificateDateConverter.streamToString(transforms[i].openTransform(document, txtNamespaceDecls, signatureIdentifiers));
						
	
						logger.log("class GenerateSignatureQual: process: before add transform", 2);
							
						//add transform 
						TransformImplXPath2 xpathTransform2 = new TransformImplXPath2();

						// The filter uses the namespace setting from the config so that prefixes
						// in the expression can be resolved.
						xpathTransform2.addXPathFilter(xPathExpression, 0, xmlDsigConfig.getNamespaceSeparated()); 
						
			
						reference.insertTransformAt(xpathTransform2, trCount);
	
						trCount++;
							
						logger.log("class GenerateSignatureQual: process: after add transform", 2);
	                   	
					} // if
											
					//transformation is done via canonicalization
						
					if (transforms[i].getType().equals("C14N")) {
	
						//create canonicalization algorithm object						
						logger.log("class GenerateSignatureQual: process: C14N transform", 2);

						
						//add transform	

						TransformImplCanonicalXML transformCanonicalXML = new TransformImplCanonicalXML();

						// A C14N step adds canonicalization at its position in the chain and needs
						// no configuration input.
						reference.insertTransformAt(transformCanonicalXML, trCount);
						
						trCount++;
						
						logger.log("class GenerateSignatureQual: process: after add transform", 2);

					} // if
											
				}// for
			
			} // if
			
			//--------BEGIN Debug---------
			
			ByteArrayOutputStream debuglogBuffer = null;
			
			// IXSIL debug output is captured in memory only in the developer build, and then
			// written to the logger once the transforms have run.
			if (MBSEngine.isDeveloperVersion()) {
		
				debuglogBuffer = new ByteArrayOutputStream();
	
			    // With autoflush on, every debug write reaches the buffer before it is read back
			    // below.
			    IXSILInit.setDebugLogPrintStream (new PrintStream (debuglogBuffer, true, "UTF-8"));  
	
				IXSILInit.setPrintDebugLog(true);
			
			}
		
			//--------END Debug-----------
			        		        	
           	logger.log("class GenerateSignatureQual: process: before Transformations 1", 2);

       	
			//move namespace declarations down
	
			List nsDecls  = Transform.distributeNSDeclarations( signedDocument.getDocumentElement(), true);
        		        
           	
			// processTransforms runs the whole chain on the reference input. Its result is the
			// display data, which is the content actually signed. The distribute call before it
			// and the withdraw call after it must bracket it, because withdraw needs the list
			// returned by distribute to restore the declarations in signedDocument.
			logger.log("class GenerateSignatureQual: process: before Transformations 2", 2);
    		   
			//start calculation of all transformations, i.e. the display data

			InputStream is = (InputStream) reference.processTransforms(trCount, true);
	        
           	
			logger.log("class GenerateSignatureQual: process: before Transformations 3", 2);
	
			//move namespace declarations up again
	
			Transform.withdrawDistributedNSDeclarations( signedDocument.getDocumentElement(), nsDecls);
                	        
           	
			logger.log("class GenerateSignatureQual: process: before Transformations 4", 2);
    		   

			// The transform output stream is fully read here; an empty result is rejected later in
			// checkDisplayData.
			displayData = CertificateDateConverter.streamToString(is);

			        
			// Debug printing is switched off unconditionally, so a developer build does not keep
			// logging to a buffer that is no longer read.
			IXSILInit.setPrintDebugLog(false);

				
			if (debuglogBuffer != null) {
					
				String msg = debuglogBuffer.toString ( "UTF8" );  
			
				logger.log("class GenerateSignatureQual: process: debug:" + msg, 2);
	
			}
						
			//generate id for signature
			      		                
			reference.setId(xmlDsigMethod + "-" + signatureIdentifiers.idPrefix + "-" + signatureIdentifiers.sequenceNumber +  "_ref");
		
				        
			// The reference is added only after its transforms were processed and its id was set.
			signerSignedInfo.addReference(reference);
			
			//add reference containing stylesheet
	
			if (extraReference != null) {
				
				// Each XSLT step replaces extraReference, so only the stylesheet reference from
				// the last XSLT step is added to SignedInfo.
				signerSignedInfo.addReference(extraReference);
				
			}
							        		        	
			// The ids are built only after the transforms ran, so any values the steps stored in
			// the shared holder are used. For example, method "m", prefix "p" and sequence 3 give
			// a reference id "m-p-3_ref" and a signature id "m-p".
			signerSignature.setId(xmlDsigMethod + "-" + signatureIdentifiers.idPrefix);

			
			//--------------------------------------------------------------
			//check display data to be signed
			//--------------------------------------------------------------
	
							
			checkDisplayData(displayData);	

			
			// Reached only after the display data has passed validation; each configured step is
			// released here once its streams are no longer needed.
			if (transforms != null) {

				for (int i = 0; i < transforms.length; i++) {

					transforms[i].release();
				
				}

			}
			
			
			logger.log("class GenerateSignatureQual: process: before sign", 2);


			// The card-backed algorithm takes part in this library signing pass; the bytes for the
			// card are read from it right afterwards.
			signerSignature.sign();

			logger.log("class GenerateSignatureQual: process: after sign", 2);


			// The cast must match the class chosen from the certificate key above, which is why
			// the flag was recorded then.
			if (isRSAAlgorithm) {
			
				signatureValue = ((RsaSignatureAlgorithm) signatureAlgorithm).getSignedInfoBytes();

			}	else {
				
				signatureValue = ((EcdsaSignatureAlgorithm) signatureAlgorithm).getSignedInfoBytes();
				
			}
			
		
			logger.log("class GenerateSignatureQual: process: end", 2);

				
		} catch (MBSException e) {
	
			logger.log("class GenerateSignatureQual: process: MBSException:" + e.getMessage(), 0);
	
			// MBSExceptions keep their code and localized message; only other exceptions are
			// turned into MBS_UNEXPECTED_ERROR below.
			throw e;

		} catch (Exception e) {
	
			logger.log("class GenerateSignatureQual: process: Exception:" + e.getMessage(), 0);

			e.printStackTrace();
		
			throw new MBSException("Unexpected Error:" + e.getMessage(), ErrorCodes.MBS_UNEXPECTED_ERROR);
			
		}
   		
	}

	

	/** 
	* releases all resources hold by smartcard
	*
	*/

	public void releaseCard() {
		
		logger.log("class GenerateSignatureQual: process: before card.releaseInstance", 2);

		// card is set only in prepareSignature, so this needs that call to have run.
		card.release();
		
		logger.log("class GenerateSignatureQual: process: after card.releaseInstance", 2);

	}



	/** 
	* display the {@link DataViewer} for DisplayData verification
	*
	*/
	  public void showViewer(Window caller) throws MBSException {
			
		logger.log("class GenerateSignatureQual: showViewer: start", 2);
		
		// The viewer is created with the caller window as its parent and shows the validated
		// display data as it is.
		DataViewer	mv = new DataViewer(caller);
		
		mv.display(displayData);
		
	   }
	  
	
	  /**
	  * implementation of security-level
	  */
	  public boolean isSecureReader() {
		
		logger.log("class GenerateSignatureQual: isSecureReader: start", 2);
	  	
	  	  
	    // Delegates to the card obtained in prepareSignature.
	    return card.isSecure();
	   }



	  /**
	   * Returns true when checkValidity throws for any reason. That includes a certificate that is
	   * not yet valid, and a certificate that is still null because prepareSignature has not run.
	   */
	  public boolean isCertExpired() {
		  
		logger.log("class GenerateSignatureQual: isCertExpired: start", 2);
		  
		try {
			// Returns false when the certificate is currently valid and true when checkValidity
			// throws.
			certificate.checkValidity();

			logger.log("class GenerateSignatureQual: isCertExpired: valid", 2);

			return false;
		
		} catch (Exception e) {
			
			logger.log("class GenerateSignatureQual: isCertExpired: invalid:" + e.getMessage(), 2);
  			
			return true;
		}
	  }
	  
	 
	  /**
	  * sign the data
	  * @param parent is used to set the modality for the card-pin dialog
	  * @return xml with signature
	  * @exception MBSException is thrown in case of error in xml processing
	  */
	  public CharSequence sign(Window parent, PinInputListener pinProvider) throws MBSException {
	
		  	// The card signs signatureValue using the PIN listener and the stored hash algorithm
		  	// and auth data. The certificate is then attached as X509Data KeyInfo, the Base64
		  	// signature is appended, and the whole document is serialized.
		  	logger.log("class GenerateSignatureQual: sign: start", 2);

		  	byte[] bytesSignature = null;
	  	
	  		try {

	  			// The inner try only maps card errors to localized messages; the rethrown
	  			// MBSException then passes through the outer catch unchanged.
	  			try {
					//holds the signature value
	  				bytesSignature = card.sign(parent, pinProvider, signatureValue, hashAlgorithm, cardNumber);
	
					logger.log("class GenerateSignatureQual: sign: after sign", 2);

				} catch (MBSException e) {	
				
					int errorCode = e.getErrorCode();			
					 
					// An exception with error code 0 is not rethrown here, and processing
					// continues after it.
					if ((errorCode) != 0) { 
						 
						logger.log("class GenerateSignatureQual: process: error during sign:" + errorCode, 0);
						
						String msgerr = "";
						
						// The first three checks ignore the lowest 8 bits of the code, so any code
						// sharing the upper 24 bits with the constant matches. The later checks
						// compare the full code.
						if ((errorCode & 0xFFFFFF00) == ErrorCodes.MBS_PIN_TIMEOUT ) { 
		
					  		 msgerr = resourceBundle.getString("Signature_70");	
						} else if ( (errorCode & 0xFFFFFF00) == ErrorCodes.MBS_PIN_BLOCKED ) {
					
					   		msgerr = resourceBundle.getString("Signature_80");	
	

					   } else if ( (errorCode & 0xFFFFFF00) == ErrorCodes.MBS_PIN_ERROR_MASK ) {
						   
						   // For the PIN error mask, the lowest 4 bits of the code are taken. If
						   // they are 0 the message is Signature_90; otherwise the number is
						   // placed between Signature_100 and Signature_110, so for example 2
						   // gives the two strings with "2" between them.
						   int sw2 = errorCode & 0xF;
						   if (sw2 == 0) {

							   msgerr = resourceBundle.getString("Signature_90");	
																
						   } else {
							   
							   msgerr = resourceBundle.getString("Signature_100") + sw2 + resourceBundle.getString("Signature_110");	
							   
							   
						   }
						   
					   } else if ( (errorCode & 0xFFFFFFFF) == ErrorCodes.MBS_INVALID_PIN ) {
											 
							msgerr = resourceBundle.getString("Signature_120");
							
					} else if ( (errorCode & 0xFFFFFFFF) == ErrorCodes.MBS_FUNCTION_ABORTED) {
							
						msgerr = resourceBundle.getString("Signature_130");
							
					} else if ( (errorCode & 0xFFFFFFFF) == ErrorCodes.MBS_CANCELED_BY_USER ) {
											
						msgerr = resourceBundle.getString("Signature_130");
											
					} else if ( (errorCode & 0xFFFFFFFF) == ErrorCodes.MBS_NO_PIN_ENTERED ) {
											
						msgerr = resourceBundle.getString("Signature_140");				
					
					} else if ( (errorCode & 0xFFFFFFFF) == ErrorCodes.MBS_PIN_NOT_ACTIVATED ) {
											
						msgerr = resourceBundle.getString("Signature_150");											
		          	
					} else if ( (errorCode & 0xFFFFFFFF) == ErrorCodes.MBS_PIN_TIMEOUT_ACOS04 ) {
											
						msgerr = resourceBundle.getString("Signature_160");
							
					} else if ( (errorCode & 0xFFFFFFFF) == ErrorCodes.MBS_USER_CHANGED_CARD ) {
									
						msgerr = resourceBundle.getString("Signature_170");
								
					} else {
						
	                	// Codes that none of the branches above recognise fall back to the general
	                	// MBS_10 message.
	                	msgerr = resourceBundle.getString("MBS_10");
	                
					}
					 
						throw new MBSException(msgerr, errorCode);
						 
					} 
					 
				}
	
			logger.log("class GenerateSignatureQual: sign: before KeyManagerImpl", 2);
				
	  		// The key manager and provider are bound to signedDocument, the same document instance
	  		// the signer builds on.
	  		KeyManagerImpl keyManager = new KeyManagerImpl(signedDocument);
				
	
			//add, create and set X509Data to the KeyProviderImplX509Data
	
			X509Data x509Data = new X509Data();								
	  				
			// The signing certificate read in prepareSignature is the only X509 hint added.
			x509Data.insertHintAt(certificate, 0);
							        
			Element signatureElement = signerSignature.getSignatureDOMElement();
	
			//add the KeyProviderImplX509Data to permit the signature to add automatically the KeyInfo element with the X509Data
			
			KeyProviderImplX509Data kp1 = new KeyProviderImplX509Data(signedDocument);
	
			logger.log("class GenerateSignatureQual: sign: before insertX509Data", 2);
	
			kp1.insertX509DataAt(x509Data, 0);
	
			keyManager.addKeyProvider(kp1);
	
			// Setting the key manager lets the signer emit KeyInfo with the X509Data when the
			// document is built below.
			signerSignature.setKeyManager(keyManager);
	  				
	
			// Built after the key manager is set, so the output includes the KeyInfo.
			Document resultDocument = signer.toDocument();
			
			logger.log("class GenerateSignatureQual: sign: before insert signature", 2);
	
			//insert signature value as text node
			
			signatureElement.appendChild(signatureElement.getOwnerDocument().createTextNode(new String(Utils.base64Encode(bytesSignature))));
	
			logger.log("class GenerateSignatureQual: sign: before serializeDocument", 2);
	
			
			// The signature text node is appended before serialization, so it is part of the
			// output.
			StringBuffer sb = serializeDocument(resultDocument);
						
			logger.log("class GenerateSignatureQual: sign: after serializeDocument", 2);
	
			
			// The StringBuffer from the writer is returned directly as the CharSequence result.
			return sb;		
	  		
		} catch (MBSException e) {
	
			logger.log("class GenerateSignatureQual: sign: MBSException:" + e.getMessage(), 0);

			throw e;

		} catch (Exception e) {
		
			logger.log("class GenerateSignatureQual: sign: Exception:" + e.getMessage(), 0);

			e.printStackTrace();
			
			throw new MBSException("Unexpected Error:" + e.getMessage(), ErrorCodes.MBS_UNEXPECTED_ERROR);
			
		}
		
  	}
	
	
	/** 
	* serialize a document 
	*
	*/
	
	private StringBuffer serializeDocument(Document doc) throws Exception {
	
		logger.log("class GenerateSignatureQual: serializeDocument: start", 2);


		StringWriter out = new StringWriter();
		
	    OutputFormat format = new OutputFormat();

	    // Newlines use the IXSIL library constant.
	    format.setLineSeparator(IXSILConstants.NL_);
		
	    // No indenting and preserved whitespace, so the serializer adds no whitespace that would
	    // change the canonical form of the signed content.
	    format.setIndenting(false);

	    format.setPreserveSpace(true);

		format.setOmitXMLDeclaration(false);
		
	    format.setEncoding("UTF-8");
	
	    XMLSerializer serializer = 	new XMLSerializer(out, format);
	    	    
		serializer.serialize(doc);
	
		logger.log("class GenerateSignatureQual: serializeDocument: end", 2);

		return out.getBuffer();
		
	}
	
	
	
	/** 
	* build a xslt-stylesheet for external transformation
	*
	*/
	
	private String buildStylesheet(String stylePath) {
			
		// The path is copied verbatim into the include href. The transform's URIResolver answers
		// that include, and it is resolved against the base URI given in setStyleSheet.
		String xsl = "" +
						"<xsl:stylesheet version='1.0' xmlns='http://www.w3.org/1999/xhtml' xmlns:xsl='http://www.w3.org/1999/XSL/Transform'>" +
	        			"<xsl:include href='" + stylePath + "'/>" +
	        			"</xsl:stylesheet>";
	        			
		return xsl;
		
	
	}



	/**
	* check the display data for permitted characters and validate it
	* @param xslDoc is the display data to be checked
	* @exception MBSException is thrown if the display data is empty or invalid
	*/
	
	private void checkDisplayData (String xslDoc) throws MBSException {
				
		logger.log("class GenerateSignatureQual: checkDisplayData: start", 2);

		
		// An empty string is rejected before the character scan with MBS_VIEWER_DATA_INVALID.
		if (xslDoc.length() <= 0) {
			
			throw new MBSException("cannot display datasize of null", ErrorCodes.MBS_VIEWER_DATA_INVALID);
		
		}
		
		logger.log("class GenerateSignatureQual: checkDisplayData: validate character-set", 2);
		
		
		//check character set
		
		
		int dcsize = xslDoc.length();
		
		// The scan stops at the first character not allowed, and the error reports its code point;
		// for example 0x0180 fails while 0x017F passes.
		for (int cpos = 0; cpos < dcsize; cpos++) {
					
			char cp = xslDoc.charAt(cpos);
			
			// The allowed characters are tab, CR and LF, the ranges 0x20 to 0x7F and 0xA0 to
			// 0x17F, and the six single code points listed; everything else is rejected.
			if (!( (cp == '\t') || (cp == '\r') || (cp == '\n') || ( cp >= 0x0020 && cp <= 0x007f) || (cp >= 0x00A0 && cp <= 0x017F) || (cp == 0x02D8) || (cp == 0x02DB) || (cp == 0x02C7) || (cp == 0x02DD) || (cp == 0x02D9) || (cp == 0x20AC)) ) {
				
				
				logger.log("class GenerateSignatureQual: checkDisplayData: character validation exception, unicode codepoint:" + (int) cp, 0);

				
				throw new MBSException("invalid character, unicode codepoint:" + (int) cp, ErrorCodes.MBS_VIEWER_DATA_INVALID);
			}

			
		}

		logger.log("class GenerateSignatureQual: checkDisplayData: before performValidation", 2);

				
		// Validation by DisplayDataValidator runs only after every character has passed the range
		// check.
		DisplayDataValidator mdv = new DisplayDataValidator(xslDoc);
		
		mdv.performValidation();		
	
		logger.log("class GenerateSignatureQual: checkDisplayData: after performValidation", 2);
		
	}
	
	
	
	/** 
	* URI Resolver for external xsl file
	*
	*/
	
	class StyleSheetResolver implements URIResolver  {
		
		private Logger logger = Logger.getInstance();
		
		/**
		 * Overwritten by each getSource call, so it holds only the stream that was opened last.
		 */
		private InputStream inputStream;
	
		private XMLDSIGConfig.TransformStep transformConfig;
	
		private Document document;
		
		private String namespaceDecls;

		private SignatureIdentifiers idHolder;


		/**
		 * Holds everything openTransform needs, so the stylesheet can be produced lazily when the
		 * XSLT engine resolves the include.
		 */
		public StyleSheetResolver(XMLDSIGConfig.TransformStep transN, Document docm, String txtNamespaceDecls,  SignatureIdentifiers data ) {
			
			logger.log("class StyleSheetResolver: constructor:", 2);

			transformConfig = transN;
			
			document = docm;
				
			namespaceDecls = txtNamespaceDecls;
		
			idHolder = data;
			
	    };

	    /**
	     * Any failure is logged and null is returned; href is only logged and passed on as the
	     * system id.
	     */
	    @Override
	    public  Source resolve (String href, String base) { 		
	  
	    	logger.log("class StyleSheetResolver: resolve: href:" + href, 2);

	    	try {
	   	
	    		return getSource(href);
	   		
	    	} catch (Exception e) {
	    	
	    		logger.log("class StyleSheetResolver: resolve: Exception:" + e.getMessage(), 0);
	    		
	    		return null;
	    	}
				    	
	    }
	    	  
	  
	    /**
	     * The url does not choose what is loaded: each call opens the configured step's transform
	     * again, and url only becomes the source's system id.
	     */
	    protected Source getSource(String url) {
	    	
	    	
	    	logger.log("class StyleSheetResolver: getSource: url:" + url, 2);
    	  
	    	Source xsltSource = null;
				 
			try {
					
		        inputStream = transformConfig.openTransform(document, namespaceDecls, idHolder); 

				xsltSource = new StreamSource(inputStream);
				  
		        // Setting the system id gives the XSLT processor a base for resolving anything the
		        // loaded stylesheet refers to in turn.
		        xsltSource.setSystemId(url);
	       
		    } catch (Exception e) {
		        		    	
		    	logger.log("class StyleSheetResolver: getSource: Exception:" + e.getMessage(), 0);

		    	xsltSource = null;
			
		    }
	         
			return xsltSource;
		        
	    }
	    
	 
	    @Override
	    protected void finalize() throws Throwable {

		}
  

	}


}
