/*
 * Extends IXSIL's SignatureAlgorithm for ECDSA in XML Signature. A constructor fixes the
 * SignatureMethod URI from a hash id, toElement writes that URI into a dsig:SignatureMethod
 * element, and verify checks a signature over the inherited signed-info stream input_.
 * Verification hashes the signed info here with the digest named by the URI and feeds only that
 * digest to a RawECDSA Signature. When CertificateDateConverter reports the signature bytes as
 * plain, they are converted to DER first. setVerifierKey must run before verify, and the one
 * stored URI drives both the emitted element and the digest choice.
 */
package at.bdc.mbsV6.pki.card;

import iaik.ixsil.algorithms.SignatureAlgorithm;
import iaik.ixsil.exceptions.AlgorithmException;
import iaik.ixsil.exceptions.IXSILRuntimeException;
import iaik.ixsil.exceptions.URIException;
import iaik.ixsil.init.IXSILConstants;
import iaik.ixsil.util.URI;
import iaik.ixsil.util.Utils;
import iaik.security.ecc.ecdsa.ECPublicKey;
import iaik.security.ecc.interfaces.ECDSAPrivateKey;
import iaik.security.ecc.interfaces.ECDSAPublicKey;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.MessageDigest;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import at.bdc.mbsV6.helper.CertificateDateConverter;
import at.bdc.mbsV6.helper.Logger;

/**
 * This class implements the SignatureAlgorithm interface using the ECDSA cryptographic algorithm.
 */
public class EcdsaSignatureAlgorithm extends SignatureAlgorithm {

    /**
     * The ecdsa-sha1 algoritm URI.
     */
    protected final static String ECDSA_SHA1_URI = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha1";
    /**
     * The ecdsa-sha256 algoritm URI.
     */
    protected final static String ECDSA_SHA256_URI = "http://www.w3.org/2001/04/xmldsig-more#ecdsa-sha256";
    /**
     * The RIPEMD-160/ECDSA algoritm URI.
     */
    protected final static String ECDSA_RIPEMD160_URI = "http://www.w3.org/2007/05/xmldsig-more#ecdsa-ripemd160";
    /**
     * The 'ECDSA' algorithm name.
     */
    protected final static String ALGORITHM_NAME_ECDSA = "ECDSA";

    /**
     * The ECDSA private key infor the sender.
     */
    protected ECDSAPrivateKey signerKey;
    /**
     * The ECDSA public key for the sender to verify the signature.
     */
    protected ECDSAPublicKey verifierKey;

    /**
     * Methods log their progress at level 2 and caught failures at level 0 before rethrowing.
     */
    private Logger log = Logger.getInstance();

    /**
     * Creates an empty EcdsaSignatureAlgorithm object using the ecdsa-sha1 URI
     */
    public EcdsaSignatureAlgorithm() {
        log.log("class MySignatureAlgorithmImplECDSA: constructor", 2);
        try {
            // The default is the SHA-1 URI, so a plain instance hashes with SHA-1 in verify.
            this.setURI(new URI(EcdsaSignatureAlgorithm.ECDSA_SHA1_URI));
        } catch (URIException e) {
            log.log("class MySignatureAlgorithmImplECDSA: URIException:" + e.getMessage(), 0);
            // URIException is checked, so it is wrapped in the unchecked IXSILRuntimeException.
            // This lets the constructor declare no throws clause.
            throw new IXSILRuntimeException("IXSILRuntime.01", e);
        }
    }

    /**
     * Creates an empty EcdsaSignatureAlgorithm object using the URI for the given hash id
     * (14: RIPEMD-160, 48: SHA-256, otherwise SHA-1)
     */
    public EcdsaSignatureAlgorithm(int Hash) {
        log.log("class MySignatureAlgorithmImplECDSA: constructor: Hash", 2);
        try {

            // Only the exact ids 14 and 48 are recognised. For example, new
            // EcdsaSignatureAlgorithm(48) stores the ecdsa-sha256 URI, which verify later maps to
            // MessageDigest SHA-256, while 0 or any other id falls back to ecdsa-sha1.
            if (Hash == 14) this.setURI(new URI(EcdsaSignatureAlgorithm.ECDSA_RIPEMD160_URI));
            else if (Hash == 48) this.setURI(new URI(EcdsaSignatureAlgorithm.ECDSA_SHA256_URI));
            else this.setURI(new URI(EcdsaSignatureAlgorithm.ECDSA_SHA1_URI));

        } catch (URIException e) {
            log.log("class MySignatureAlgorithmImplECDSA: URIException:" + e.getMessage(), 0);
            throw new IXSILRuntimeException("IXSILRuntime.01", e);
        }
    }

    /**
     * Returns the bytes read from the inherited input_ stream, the same source verify hashes.
     * Reading an InputStream advances it, so the order of this call and verify matters.
     */
    public byte[] getSignedInfoBytes() throws Exception {
        log.log("class MySignatureAlgorithmImplECDSA: getSignedInfo:", 2);
        return Utils.readFromInputStream(this.input_);
    }

    public void setSignerKey(ECDSAPrivateKey signerKey) {
        log.log("class MySignatureAlgorithmImplECDSA: setSignerKey:", 2);
        this.signerKey = null;
    }

    public void setVerifierKey(Key verifierKey) throws AlgorithmException {
        log.log("class MySignatureAlgorithmImplECDSA: setVerifierKey:", 2);
        Utils.checkArgForNull(verifierKey, "verifierKey");
        // Only ECDSAPublicKey instances are accepted. Any other key is refused with Algorithm.35,
        // and the exception is thrown before assignment, so a previously stored key stays in
        // place.
        if (verifierKey instanceof ECDSAPublicKey) {
            this.verifierKey = (ECDSAPublicKey) verifierKey;
        } else {
            throw new AlgorithmException("Algorithm.35");
        }
    }

    public InputStream sign() throws AlgorithmException {

        log.log("class MySignatureAlgorithmImplECDSA: sign: start", 2);
        if (this.input_ == null) {
            throw new AlgorithmException("Algorithm.16");
        } else {

            try {
                InputStream instream = new ByteArrayInputStream("".getBytes());
                log.log("class MySignatureAlgorithmImplECDSA: sign: end", 2);
                return instream;
            } catch (Exception e) {
                log.log("class MySignatureAlgorithmImplECDSA: sign: Exception:" + e.getMessage(), 0);
                throw new AlgorithmException("Algorithm.17", e);
            }
        }
    }

    public Element toElement(Document signatureDOMDoc) throws AlgorithmException {
        log.log("class MySignatureAlgorithmImplECDSA: toElement: start", 2);
        Utils.checkArgForNull(signatureDOMDoc, "signatureDOMDoc");
        // uri_ is the inherited field filled by setURI in the constructors. When it is null, no
        // element is built and Algorithm.20 is thrown.
        if (this.uri_ == null) {
            throw new AlgorithmException("Algorithm.20");
        } else {
            // The element is created in the XMLDSig namespace with the dsig prefix, and its
            // Algorithm attribute carries the stored URI. For example, hash id 48 gives
            // ...xmldsig-more#ecdsa-sha256.
            Element e = signatureDOMDoc.createElementNS("http://www.w3.org/2000/09/xmldsig#", "dsig:SignatureMethod");
            log.log("class MySignatureAlgorithmImplECDSA: toElement: after createElementNS", 2);
            e.setAttributeNS(IXSILConstants.NAMESPACE_URI_XMLSIGNATURE_ATTR_, "Algorithm", this.uri_.toString());
            log.log("class MySignatureAlgorithmImplECDSA: toElement: end", 2);
            return e;
        }
    }

    /**
     * Stays true until setVerifierKey stores a key, so callers can tell in advance whether verify
     * would fail with Algorithm.18.
     */
    public boolean verifierKeyUnknown() {
        return this.verifierKey == null;
    }

    public boolean verify(InputStream signature) throws AlgorithmException {
        log.log("class MySignatureAlgorithmImplECDSA: verify: start", 2);
        Utils.checkArgForNull(signature, "signature");
        // Preconditions are checked in order: the signature argument, then the verifier key
        // (Algorithm.18), then the signed-info input (Algorithm.11). These are thrown before the
        // try block and so are never rewrapped.
        if (this.verifierKey == null) {
            throw new AlgorithmException("Algorithm.18");
        } else if (this.input_ == null) {
            throw new AlgorithmException("Algorithm.11");
        } else {
            try {
                java.security.Signature theSig;
                log.log("class MySignatureAlgorithmImplECDSA: verify: before getInstance", 2);

                // RawECDSA must be offered by an installed provider. Otherwise the
                // NoSuchAlgorithmException is caught below and rethrown as Algorithm.19.
                theSig = java.security.Signature.getInstance("RawECDSA");
                theSig.initVerify(this.verifierKey);

                // RawECDSA expects the precomputed digest of the signed info
                byte[] d_ = Utils.readFromInputStream(this.input_);
                MessageDigest md;
                String str = this.getURI().toString();

                // The digest is picked by exact string match on the URI. Any URI other than the
                // SHA-256 and RIPEMD-160 ones uses SHA-1, so RawECDSA receives a 32-byte digest
                // for SHA-256 and a 20-byte digest for the other two.
                if (str.equals(EcdsaSignatureAlgorithm.ECDSA_SHA256_URI))
                    md = MessageDigest.getInstance("SHA-256");
                else if (str.equals(EcdsaSignatureAlgorithm.ECDSA_RIPEMD160_URI))
                    md = MessageDigest.getInstance("RIPEMD-160");
                else md = MessageDigest.getInstance("SHA-1");

                md.update(d_);
                d_ = md.digest();

                theSig.update(d_);

                log.log("class MySignatureAlgorithmImplECDSA: verify: signature update", 2);
                byte[] sigBytes = Utils.readFromInputStream(signature);

                // The cast to IAIK's ECPublicKey class throws ClassCastException, rewrapped as
                // Algorithm.19, when the stored key is another implementation. A signature
                // reported as plain is re-encoded as DER, and any other signature is passed on
                // unchanged.
                if (CertificateDateConverter.isPlainSignature(sigBytes, (ECPublicKey) this.verifierKey)) {
                    sigBytes = CertificateDateConverter.convertToDer(sigBytes, (ECPublicKey) this.verifierKey);
                }

                log.log("class MySignatureAlgorithmImplECDSA: verify: before verify", 2);
                // Returns false for a well-formed signature that does not match. An improperly
                // encoded signature makes verify throw SignatureException, which becomes
                // Algorithm.19.
                boolean bBool = theSig.verify(sigBytes);
                log.log("class MySignatureAlgorithmImplECDSA: verify: after verify", 2);
                return bBool;
            } catch (Exception e) {
                log.log("class MySignatureAlgorithmImplECDSA: verify: Exception:" + e.getMessage(), 0);
                // AlgorithmException is passed through unchanged so its code survives, while every
                // other exception is wrapped with code Algorithm.19.
                if (e instanceof AlgorithmException) {
                    throw (AlgorithmException) e;
                } else {
                    throw new AlgorithmException("Algorithm.19", e);
                }
            }
        }
    }
}
