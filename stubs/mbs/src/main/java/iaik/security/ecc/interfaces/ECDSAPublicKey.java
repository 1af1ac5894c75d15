// Stand-in for the IAIK ECC library (not served by any registry): called members only, on the JDK's EC key interfaces.
package iaik.security.ecc.interfaces;

public interface ECDSAPublicKey extends java.security.interfaces.ECPublicKey {
}
