/*
 * Shared string constants for locating the JAR manifest and naming manifest attributes; each
 * digest name ends in "-Digest", which JarVerifier's getDigest strips to get the algorithm name.
 */
package at.bdc.mbsV6.jarverify;

final class ManifestNames
{
  public static final String META_INF_DIR = "META-INF";

  public static final String MANIFEST_PATH = META_INF_DIR + "/" + "MANIFEST.MF";

  /**
   * Includes the trailing space, matching a line such as "Name: a/B.class".
   */
  public static final String NAME_HEADER = "Name: ";

  public static final String MD2_DIGEST = "MD2-Digest";

  public static final String MD4_DIGEST = "MD4-Digest";

  public static final String MD5_DIGEST = "MD5-Digest";

  public static final String RIPEMD128_DIGEST = "RIPEMD128-Digest";

  public static final String RIPEMD160_DIGEST = "RIPEMD160-Digest";

  public static final String SHA1_DIGEST = "SHA1-Digest";

  public static final String SHA256_DIGEST = "SHA256-Digest";

  public static final String SHA384_DIGEST = "SHA384-Digest";

  public static final String SHA512_DIGEST = "SHA512-Digest";

  public static final String TIGER_DIGEST = "Tiger-Digest";

}
