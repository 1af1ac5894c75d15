// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.zkasecurity;

/** Hands the password of a key store to the library. */
public interface PasswordCallback {

	char[] getPassword();
}
