package at.bdc.mbsV6.commands;

/**
 * Shared, mutable holder for the id parts used in the signature and reference ids.
 */
public class SignatureIdentifiers {
	
	/**
	* id part following the xml dsig method
	*/
  public String idPrefix;
  
	/**
	* sequence number used in the reference id
	*/
  public int sequenceNumber;
  
  /**
   * Starts with an empty prefix and number 0 until the transform steps change them.
   */
  public SignatureIdentifiers() {
	  
	  idPrefix = "";
	  
	  sequenceNumber  = 0;
  
  }
  
}
