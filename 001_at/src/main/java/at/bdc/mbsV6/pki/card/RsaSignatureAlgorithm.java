/*
 * Extends IXSIL's SignatureAlgorithm for RSA in XML Signature. A constructor fixes the
 * SignatureMethod URI from a hash id, toElement writes it into a dsig:SignatureMethod element, and
 * verify checks a signature over the inherited signed-info stream input_ using the key given to
 * setVerifierKey. Unlike the ECDSA variant, verify hands the raw signed-info bytes to a combined
 * hash-and-RSA Signature chosen from the URI, so there is no separate digest step and no
 * re-encoding of the signature.
 */
package at.bdc.mbsV6.pki.card;

import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import at.bdc.mbsV6.helper.Logger;

/**
 * This class implements the SignatureAlgorithm interface using the RSA cryptographic algorithm.
 */
public class RsaSignatureAlgorithm extends SignatureAlgorithm {

    /**
     * The 'SHA-1/RSA' algorithm URI as specified by XML Signature.
     */
    protected final static String SHA1_RSA_URI = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
    /**
     * The 'SHA-256/RSA' algorithm URI as specified by XML Signature.
     */
    protected final static String SHA256_RSA_URI = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
    /**
     * The 'RIPEMD-160/RSA' algorithm URI as specified by XML Signature.
     */
    protected final static String RIPEMD160_RSA_URI = "http://www.w3.org/2001/04/xmldsig-more#rsa-ripemd160";

    /**
     * The 'SHA/RSA' algorithm name.
     */
    protected final static String ALGORITHM_NAME_SHA_RSA = "SHA/RSA";

    /**
     * The RSA private key infor the sender.
     */
    protected RSAPrivateKey signerKey;
    /**
     * The RSA public key for the sender to verify the signature.
     */
    protected RSAPublicKey verifierKey;
    /**
     * Progress is logged at level 2 and caught failures at level 0.
     */
    private Logger log = Logger.getInstance();

    /**
     * Creates an empty RsaSignatureAlgorithm object using the SHA-1/RSA URI
     */
    public RsaSignatureAlgorithm() {
        log.log("class MySignatureAlgorithmImplRSA: constructor", 2);

        try {
            // Without a hash id the URI is rsa-sha1, which verify maps to SHA1withRSA.
            this.setURI(new URI(RsaSignatureAlgorithm.SHA1_RSA_URI));
        } catch (URIException e) {
            log.log("class MySignatureAlgorithmImplRSA: URIException:" + e.getMessage(), 0);
            // Wrapping the checked URIException in the unchecked IXSILRuntimeException keeps the
            // constructor free of a throws clause.
            throw new IXSILRuntimeException("IXSILRuntime.01", e);
        }

    }

    /**
     * Creates an empty RsaSignatureAlgorithm object using the URI for the given hash id
     * (14: RIPEMD-160, 48: SHA-256, otherwise SHA-1)
     */
    public RsaSignatureAlgorithm(int Hash) {
        log.log("class MySignatureAlgorithmImplRSA: constructor: Hash", 2);

        try {
            // For example, new RsaSignatureAlgorithm(14) stores ...#rsa-ripemd160, which verify
            // maps to RIPEMD-160/RSA. 48 gives rsa-sha256 and SHA256withRSA, and any other value
            // gives rsa-sha1 and SHA1withRSA.
            if (Hash == 14) this.setURI(new URI(RsaSignatureAlgorithm.RIPEMD160_RSA_URI));
            else if (Hash == 48) this.setURI(new URI(RsaSignatureAlgorithm.SHA256_RSA_URI));
            else this.setURI(new URI(RsaSignatureAlgorithm.SHA1_RSA_URI));
        } catch (URIException e) {
            log.log("class MySignatureAlgorithmImplRSA: URIException:" + e.getMessage(), 0);
            throw new IXSILRuntimeException("IXSILRuntime.01", e);
        }

    }

    /**
     * Reads from the same inherited input_ stream that verify consumes, so calling both on one
     * instance depends on their order.
     */
    public byte[] getSignedInfoBytes() throws Exception {
        log.log("class MySignatureAlgorithmImplRSA: getSignedInfo:", 2);
        return Utils.readFromInputStream(this.input_);
    }

    public void setSignerKey(RSAPrivateKey signerKey) {
        log.log("class MySignatureAlgorithmImplRSA: setSignerKey:", 2);
        this.signerKey = null;
    }

    public void setVerifierKey(Key verifierKey) throws AlgorithmException {
        log.log("class MySignatureAlgorithmImplRSA: setVerifierKey:", 2);
        Utils.checkArgForNull(verifierKey, "verifierKey");
        // Any key that is not an RSAPublicKey is rejected with Algorithm.35 before assignment,
        // leaving an earlier key untouched.
        if (verifierKey instanceof RSAPublicKey) {
            this.verifierKey = (RSAPublicKey) verifierKey;
        } else {
            throw new AlgorithmException("Algorithm.35");
        }
    }

    public InputStream sign() throws AlgorithmException {

        log.log("class MySignatureAlgorithmImplRSA: sign: start", 2);
        if (this.input_ == null) {
            throw new AlgorithmException("Algorithm.16");
        } else {

            try {
                InputStream instream = new ByteArrayInputStream("".getBytes());
                log.log("class MySignatureAlgorithmImplRSA: sign: end", 2);
                return instream;
            } catch (Exception e) {
                log.log("class MySignatureAlgorithmImplRSA: sign: Exception:" + e.getMessage(), 0);
                throw new AlgorithmException("Algorithm.17", e);
            }
        }
    }

    public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
        log.log("class MySignatureAlgorithmImplRSA: toElement: start", 2);
        Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
        // A null uri_ means no element can name the method, so Algorithm.20 is thrown instead.
        if (this.uri_ == null) {
            throw new AlgorithmException("Algorithm.20");
        } else {
            // The Algorithm attribute on dsig:SignatureMethod tells a verifier which RSA variant
            // to use. It is the same URI that selects the Signature in verify.
            Element e = signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "dsig:SignatureMethod");
            log.log("class MySignatureAlgorithmImplRSA: toElement: after createElementNS", 2);
            e.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm", this.uri_.toString());
            log.log("class MySignatureAlgorithmImplRSA: toElement: end", 2);
            return e;
        }
    }

    /**
     * True until a key is stored, which is exactly the case where verify throws Algorithm.18.
     */
    public boolean verifierKeyUnknown() {
        return this.verifierKey == null;
    }

    public boolean verify(InputStream signature) throws AlgorithmException {
        log.log("class MySignatureAlgorithmImplRSA: verify: start", 2);
        Utils.checkArgForNull(signature, "signature");
        // The signature argument, the verifier key and the input are checked before the try, so
        // Algorithm.18 and Algorithm.11 reach the caller unwrapped.
        if (this.verifierKey == null) {
            throw new AlgorithmException("Algorithm.18");
        } else if (this.input_ == null) {
            throw new AlgorithmException("Algorithm.11");
        } else {
            try {
                java.security.Signature theSig;
                log.log("class MySignatureAlgorithmImplRSA: verify: before getInstance", 2);
                // An exact string comparison against the stored URI picks the Signature.
                // SHA256withRSA and SHA1withRSA are standard JCA names, while RIPEMD-160/RSA must
                // come from an installed provider, otherwise the lookup failure ends up as
                // Algorithm.19.
                String str = getURI().toString();
                if (str.equals(RsaSignatureAlgorithm.SHA256_RSA_URI))
                    theSig = java.security.Signature.getInstance("SHA256withRSA");
                else if (str.equals(RsaSignatureAlgorithm.RIPEMD160_RSA_URI))
                    theSig = java.security.Signature.getInstance("RIPEMD-160/RSA");
                else  theSig = java.security.Signature.getInstance("SHA1withRSA");

                // initVerify has to come before update. The whole signed info is passed because
                // this Signature computes the digest itself.
                theSig.initVerify(this.verifierKey);
                theSig.update(Utils.readFromInputStream(this.input_));
                log.log("class MySignatureAlgorithmImplRSA: verify: signature update", 2);
                byte[] sigBytes = Utils.readFromInputStream(signature);
                log.log("class MySignatureAlgorithmImplRSA: verify: before verify", 2);
                // Yields false on a mismatch. A malformed signature instead throws
                // SignatureException, which is rewrapped below.
                boolean bBool = theSig.verify(sigBytes);
                log.log("class MySignatureAlgorithmImplRSA: verify: after verify", 2);
                return bBool;
            } catch (Exception e) {
                log.log("class MySignatureAlgorithmImplRSA: verify: Exception:" + e.getMessage(), 0);
                // AlgorithmException keeps its own code, and every other failure becomes
                // Algorithm.19 with the cause attached.
                if (e instanceof AlgorithmException) {
                    throw (AlgorithmException) e;
                } else {
                    throw new AlgorithmException("Algorithm.19", e);
                }
            }
        }
    }
}
