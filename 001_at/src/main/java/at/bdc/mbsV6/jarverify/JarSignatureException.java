package at.bdc.mbsV6.jarverify;

public class JarSignatureException extends Exception
{
  public JarSignatureException(String s)
  {
    super(s);
  }
}
