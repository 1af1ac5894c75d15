// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.zkasecurity;

/** An RSA private key of the library. */
public interface RSAPrivateKey extends java.security.interfaces.RSAPrivateKey {
}
