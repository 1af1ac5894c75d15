package at.bdc.mbsV6.jarverify;

public class CertificateMismatchException extends Exception
{
  public CertificateMismatchException(String s)
  {
    super(s);
  }
}
