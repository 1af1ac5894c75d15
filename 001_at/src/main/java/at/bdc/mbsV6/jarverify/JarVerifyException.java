/*
 * Checked exception with only a message, raised by JarVerifier when reading or checking an archive
 * fails.
 */
package at.bdc.mbsV6.jarverify;

public class JarVerifyException extends Exception
{
  public JarVerifyException(String s)
  {
    super(s);
  }
}
