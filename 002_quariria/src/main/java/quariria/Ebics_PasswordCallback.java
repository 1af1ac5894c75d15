/*
 * Supplies the library a password stored by setpw; getPassword returns it as chars, so setpw must
 * come first.
 */
package quariria;

import de.businesslogics.zkasecurity.PasswordCallback;

class Ebics_PasswordCallback implements PasswordCallback {

	private String pwlocal;
		
	public Ebics_PasswordCallback(){

	}


	public void setpw(String pwparameter){
		pwlocal=pwparameter;
	}
	
	
	@Override
	public char[] getPassword() {
		return pwlocal.toCharArray();		
	}

}
