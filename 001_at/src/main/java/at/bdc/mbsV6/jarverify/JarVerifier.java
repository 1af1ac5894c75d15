/*
 * Checks a signed JAR archive in stages. First, every file named in the manifest must hash to the
 * digests listed for it, and every other entry except the manifest and signature files must be
 * listed. Then the PKCS#7 block of every signature alias is parsed. For each alias, the signature
 * file's digests of the manifest are checked and the block's signature over the signature file is
 * verified, optionally requiring the signer certificate to match one of the supplied certificates.
 * The constructor loads the archive and its manifest once, and verify runs the stages in order,
 * stopping at the first failure.
 */
package at.bdc.mbsV6.jarverify;

import iaik.asn1.structures.AlgorithmID;
import iaik.ixsil.util.Utils;
import iaik.pkcs.pkcs7.ContentInfo;
import iaik.pkcs.pkcs7.SignedData;
import iaik.x509.X509Certificate;

import at.bdc.mbsV6.helper.Logger;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipException;

public final class JarVerifier
{
  /**
   * Opened by the constructor; supplies the entries, aliases, signature files and signature blocks
   * every check reads.
   */
  private JarArchive archive;

  /**
   * Taken from the archive at construction and reused by every check: its section digests are
   * compared with the files, and its bytes with the signature files.
   */
  private Manifest2 manifest;

  /**
   * Certificate returned by the last successful PKCS#7 check; with several aliases it holds the
   * one from the last alias verified, and it stays null until verify reaches verifySignature.
   */
  private X509Certificate signerCert;

  private X509Certificate[] signerCerts;

  /**
   * Keyed by algorithm name with the "-Digest" suffix removed, as getDigest computes it.
   */
  private Hashtable<String, MessageDigest> digestCache = new Hashtable<String, MessageDigest>();

  /**
   * Parsed PKCS#7 block per alias, filled by initAliases and read by verifySignature, so
   * initAliases must have run for an alias before its signature is checked.
   */
  private Hashtable<String, ContentInfo> contentInfos = new Hashtable<String, ContentInfo>();

  /**
   * Only guards logging; the verification results do not depend on it.
   */
  private boolean debug = false;

  private Logger logger;

  /**
   * Opening the archive can fail with ZipException or IOException; the manifest is read here once.
   */
  public JarVerifier(File archiveFile, boolean debug) throws ZipException, IOException, SecurityException
  {
    this.debug = debug;
    this.signerCert = null;
    this.signerCerts = null;
    this.archive = new JarArchive(archiveFile);
    this.manifest = this.archive.getManifest();

    this.logger = Logger.getInstance();
    if (debug)
    {
      this.logger.log("class JarVerifier: constructor: start", 2);
    }
  }

  private void close()
  {
    this.archive.close();
  }

  /**
   * Parses each alias's signature block as a PKCS#7 ContentInfo and caches it in contentInfos. An
   * alias without a block, or with a block that is not parsable SignedData, aborts the whole call
   * with JarVerifyException, so a returned Vector holds every input alias in the same order.
   */
  private Vector initAliases(Vector aliases) throws JarVerifyException
  {
    if (debug)
    {
      this.logger.log("initAliases: start", 2);
    }
    String alias;
    Vector sfis = new Vector();
    for (int k = 0; k < aliases.size(); k++)
    {
      if (debug)
      {
        this.logger.log("initAliases: aliases durchlaufen", 2);
      }
      JarEntryData signatureBlock = null;
      SignedData sd = null;
      JarEntryData signatureBlockFile = null;

      alias = (String) aliases.elementAt(k);
      signatureBlockFile = this.archive.getSignatureBlockFile(alias);

      if (debug)
      {
        this.logger.log("initAliases: SignatureBlockFile vorhanden", 2);
      }

      if (signatureBlockFile == null)
      {
        if (debug)
        {
          this.logger.log("SignatureBlockFile für alias:" + alias + " ist leer", 2);
        }
        throw new JarVerifyException("Fehler beim Auslesen der Signatureinträge");
      }

      if (debug)
      {
        this.logger.log("initAliases: SignatureBlockFile vorhanden und nicht leer", 2);
      }

      ContentInfo ci = null;

      try
      {
        // Any failure here, including content that is not SignedData (the cast fails), becomes the
        // single JarVerifyException below.
        ci = new ContentInfo(new ByteArrayInputStream(signatureBlockFile.getData()));
        sd = (SignedData) ci.getContent();

        if (debug)
        {
          this.logger.log("initAliases: PKCS7 Objekt ausgelesen", 2);
        }

      } catch (Exception e)
      {

        if (debug)
        {
          this.logger.log("Ungültiges SignatureBlockFile", 2);
        }

        throw new JarVerifyException("Signaturinformation konnte nicht ausgelesen werden.");
      }

      // Stored under the alias so verifySignature can reuse the parsed block instead of reading it
      // again.
      this.contentInfos.put(alias, ci);
      sfis.addElement(alias);

    }
    if (debug)
    {
      this.logger.log("initAliases: ende", 2);
    }
    return sfis;
  }

  public X509Certificate[] getSignerCertificates()
  {
    return this.signerCerts;
  }

  public X509Certificate getSignerCertificate()
  {
    return this.signerCert;
  }

  /**
   * Verifies with no certificate restriction, so any signer whose signature checks out is
   * accepted.
   */
  public boolean verify() throws JarVerifyException, JarSignatureException, CertificateMismatchException
  {
    return verify((X509Certificate[]) null);
  }

  /**
   * Fixed order: signed-jar check, manifest file digests, parsing every alias's block, then per
   * alias the signature file digests and the PKCS#7 signature. Digest or signature mismatches
   * return false, while an unsigned archive, a missing signature or a bad alias throws. True needs
   * every alias to pass, and a null certificate array accepts any signer.
   */
  public boolean verify(X509Certificate[] x509Certificates) throws JarVerifyException, JarSignatureException,
      CertificateMismatchException
  {

    if (debug)
    {
      this.logger.log("verify: Suche nach Signaturen", 2);
    }

    if (!isSignedJar())
    {
      if (debug)
      {
        this.logger.log("JAR-File ist nicht signiert", 2);
      }

      throw new JarSignatureException("Archiv ist nicht signiert.");
    }

    if (debug)
    {
      this.logger.log("verify: Es handelt sich um ein signiertes Jarfile", 2);
    }

    if (debug)
    {
      this.logger.log("Manifest Einträge verifizieren ...", 2);
    }
    if (!verifyManifestDigest())
    {
      if (debug)
      {
        this.logger.log("Fehler bei der Überprüfung der Manifest-Hashwerte", 2);
      }
      return false;
    }
    if (debug)
    {
      this.logger.log("verify: Manifest Einträge korrekt", 2);
    }
    // initAliases must run before the loop because verifySignature reads the ContentInfo it caches
    // per alias.
    Vector aliases = this.archive.getAliases();
    String alias = null;
    aliases = initAliases(aliases);

    if (aliases.size() < 1)
    {
      // Logged even when debug is off.
      this.logger.log("Es wurde kein Signatureintrag gefunden.", 2);
      throw new JarSignatureException("Keine Signatur vorhanden");
    }
    for (int k = 0; k < aliases.size(); k++)
    {
      alias = (String) aliases.elementAt(k);
      if (alias == null || alias == "")
      {
        if (debug)
        {
          this.logger.log("Alias error", 2);
        }
        throw new JarSignatureException("Alias error");
      }
      if (debug)
      {
        this.logger.log("verify: Prüfung der Signatur Datei für alias:" + alias, 2);
      }
      if (!verifySFDigest(alias))
      {
        if (debug)
        {
          this.logger.log("Signaturprüfung von Signatur Datei fehlgeschlagen", 2);
        }
        return false;
      }
      if (debug)
      {
        this.logger.log("verify: Signatur Datei erfolgreich verifiziert", 2);
      }
      if (debug)
      {
        this.logger.log("Signatur Prüfung für alias:" + alias, 2);
      }
      if (!verifySignature(alias, x509Certificates))
      {
        if (debug)
        {
          this.logger.log("Signaturprüfung fehlgeschlagen", 2);
        }
        return false;
      }
    }
    if (debug)
    {
      this.logger.log("verify: ende", 2);
    }
    return true;
  }

  /**
   * Verifies one alias's PKCS#7 block over its signature file bytes and, when storeCerts is given,
   * requires the signer's SHA fingerprint to equal one of theirs. Only blocks named .DSA or .RSA
   * are checked; any other extension leaves success false. A bad signature returns false, and an
   * unknown algorithm or a read error throws JarVerifyException.
   */
  private boolean verifySignature(String alias, X509Certificate[] storeCerts) throws CertificateMismatchException,
      JarSignatureException, JarVerifyException
  {
    if (debug)
    {
      this.logger.log("verifySignature: start", 2);
    }

    boolean success = false;
    SignatureFile lsf = this.archive.getSignatureFile(alias);

    if (lsf == null)
    {
      if (debug)
      {
        this.logger.log("Signatur Datei nicht gefunden", 2);
      }
      throw new JarSignatureException("Keine Signaturfiles vorhanden.");
    }

    JarEntryData lsigBlockFile = this.archive.getSignatureBlockFile(alias);

    if (lsigBlockFile == null)
    {
      if (debug)
      {
        this.logger.log("SignatureBlockFile nicht gefunden", 2);
      }
      throw new JarSignatureException("Signaturblock konnte nicht ausgelesen werden.");
    }
    // These signature file bytes are the data the signature covers when the block is detached.
    byte[] signedData = lsf.getBytes();

    if (signedData == null)
    {
      if (debug)
      {
        this.logger.log("Signierte Daten nicht gefunden", 2);
      }

      throw new JarSignatureException("Signaturdaten sind leer.");
    }
    String lentryName = lsigBlockFile.getName();
    if (lentryName.endsWith(".DSA") || lentryName.endsWith(".RSA"))
    {
      try
      {
        ContentInfo lci = this.contentInfos.get(alias);

        SignedData lsd = (SignedData) lci.getContent();

        // detached signature: attach the signature file contents
        if (lsd.getContent() == null)
        {
          // A new SignedData is built over the signature file bytes with the block's digest
          // algorithms, then decoded from the block's content stream, so the following verify
          // hashes those bytes.
          AlgorithmID[] digestAlgorithms = lsd.getDigestAlgorithms();
          lsd = new SignedData(signedData, digestAlgorithms);
          lsd.decode(lci.getContentInputStream());
        }
        // Checks the signer info at index 0 only and keeps the certificate it yields; a failed
        // check arrives as SignatureException.
        this.signerCert = lsd.verify(0);
        boolean validCert = false;

        // Example: with two store certificates, a match on the second sets validCert and stops the
        // loop; with storeCerts null the fingerprint check is skipped.
        if (storeCerts != null)
        {
          for (int j = 0; j < storeCerts.length; j++)
          {
            // bytesEqual treats null or empty fingerprints as unequal, so such certificates never
            // match.
            if (bytesEqual(this.signerCert.getFingerprintSHA(), storeCerts[j].getFingerprintSHA()))
            {
              validCert = true;
              break;
            }
          }
        } else
        {
          validCert = true;
        }

        if (!validCert)
        {
          if (debug)
          {
            this.logger.log("Signaturzertifikat stimmt nicht überein", 2);
            this.logger.log("Signaturzertifikat: " + this.signerCert.toString(), 2);
            for (int j = 0; j < storeCerts.length; j++)
            {
              this.logger.log("Store cert #" + (j + 1) + ": " + storeCerts[j].toString(), 2);
            }
          }

          throw new CertificateMismatchException("Signaturzertifikat stimmt nicht überein.");
        }

        if (debug)
        {
          this.logger.log("Signaturzertifikat stimmt überein", 2);
          this.logger.log("Signaturzertifikat: " + this.signerCert.toString(), 2);
          if (storeCerts != null)
          {
            for (int j = 0; j < storeCerts.length; j++)
            {
              this.logger.log("Store cert #" + (j + 1) + ": " + storeCerts[j].toString(), 2);
            }
          }
        }

        success = true;
      } catch (NoSuchAlgorithmException e)
      {

        if (debug)
        {
          this.logger.log("Fehler bei der Signaturprüfung (NoSuchAlgorithmException):" + e.getMessage(), 2);
        }
        throw new JarVerifyException("Der Signaturalgorithmus ist unbekannt.");
      } catch (SignatureException e)
      {

        if (debug)
        {
          this.logger.log("Fehler bei der Signaturprüfung (SignatureException):" + e.getMessage(), 2);
        }
        return false;
      } catch (IOException e)
      {

        if (debug)
        {
          this.logger.log("Fehler bei der Signaturprüfung (IOException):" + e.getMessage(), 2);
        }
        throw new JarVerifyException("Fehler beim lesen der Daten.");
      } catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    if (debug)
    {
      this.logger.log("verifySignature: ende", 2);
    }
    return success;
  }

  /**
   * True when the archive exists, has a manifest and at least one alias, and some alias has a
   * block file. Example: alias "cert" is looked up as "META-INF/CERT.DSA" and "META-INF/CERT.RSA",
   * and one hit is enough.
   */
  public boolean isSignedJar()
  {
    if (debug)
    {
      this.logger.log("isSignedJar: start", 2);
    }
    boolean success = false;

    if (this.archive == null)
    {
      if (debug)
      {
        this.logger.log("Jarfile ist null.", 2);
      }
      return false;
    }

    Vector aliases = this.archive.getAliases();
    String[] sigBlockExts = new String[2];

    sigBlockExts[0] = ".DSA";
    sigBlockExts[1] = ".RSA";

    if (aliases.size() < 1)
    {
      if (debug)
      {
        this.logger.log("Kein Signaturalias gefunden (DSA o. RSA).", 2);
      }
      return false;

    }

    if (!this.archive.hasEntry(ManifestNames.MANIFEST_PATH))
    {
      if (debug)
      {
        this.logger.log("META-INF/MANIFEST.MF exisitert nicht.", 2);
      }
      return false;
    }

    for (int k = 0; k < aliases.size(); k++)
    {
      String a = "META-INF/" + aliases.elementAt(k);
      a = a.toUpperCase();

      for (int i = 0; i < sigBlockExts.length; i++)
      {
        String extAlias = a + sigBlockExts[i];
        if (this.archive.hasEntry(extAlias))
        {
          success = true;
          // Leaves only the extension loop; the remaining aliases are still checked, but they
          // cannot set success back to false.
          break;
        }
      }
    }

    if (debug)
    {
      this.logger.log("isSignedJar: ende", 2);
    }
    return success;
  }

  /**
   * Checks one alias's signature file against the manifest in two passes. The first compares each
   * "-Manifest" digest in the file's main section with a hash of the whole manifest. The second
   * compares, for each manifest section, the signature file's digest with a hash of that section's
   * bytes. A mismatch returns false; a missing signature file, missing manifest bytes or any
   * hashing error throws JarVerifyException.
   */
  private boolean verifySFDigest(String alias) throws JarVerifyException
  {
    if (debug)
    {
      this.logger.log("verifySFDigest: start", 2);
    }
    SignatureFile lsf = this.archive.getSignatureFile(alias);

    if (lsf == null)
    {
      throw new JarVerifyException("Kein Signaturfile vorhanden.");
    }

    Vector lentries = lsf.getManifestDigestNames();
    for (int it = 0; it < lentries.size(); it++)
    {
      // The key parsed from a main-section line, e.g. "SHA-256-Digest" from
      // "SHA-256-Digest-Manifest: …".
      String digestName = (String) lentries.elementAt(it);
      String storedDigest = lsf.getDigest(digestName);
      MessageDigest digest = getDigest(digestName);
      byte[] data = null;
      try
      {
        data = this.manifest.getBytes();
        if (data != null)
        {
          digest.update(data, 0, data.length);
          byte[] digestData = digest.digest();
          // Digests are compared as trimmed Base64 text; for example, 32 SHA-256 bytes give 44
          // characters.
          String calcDigest = new String(Utils.base64Encode(digestData), "ASCII");
          calcDigest = calcDigest.trim();

          if (!storedDigest.equals(calcDigest))
          {
            if (debug)
            {
              this.logger.log("Hashwert-Prüfung von Manifest Datei fehlgeschlagen", 2);
            }
            return false;
          }
        } else
        {
          // Thrown inside the try, so it is caught below and replaced by the generic manifest-hash
          // message.
          throw new JarVerifyException("Das Manifest File enthälte keinen Eintrag.");
        }
      } catch (Exception e)
      {
        if (debug)
        {
          this.logger.log("Fehler bei der Hashwert-Prüfung der Manifest Datei:" + e.getMessage(), 2);
        }
        throw new JarVerifyException("Fehler bei der Hashwert-Prüfung der Manifest Datei.");
      }
    }

    // Section pass: takes the digest names the manifest lists for each section and looks up the
    // same name in the signature file.
    lentries = lsf.getSectionNames();
    for (int it = 0; it < lentries.size(); it++)
    {
      String lentryName = (String) lentries.elementAt(it);

      Vector allTypeDigests = this.manifest.getDigestNames(lentryName);
      for (int i = 0; i < allTypeDigests.size(); i++)
      {
        String typeDigestName = (String) allTypeDigests.elementAt(i);
        String storedDigest = lsf.getSectionDigest(lentryName, typeDigestName);
        byte[] data = this.manifest.getSectionBytes(lentryName);
        MessageDigest digest = getDigest(typeDigestName);

        try
        {
          digest.update(data, 0, data.length);
          byte[] digestData = digest.digest();
          String calcDigest = new String(Utils.base64Encode(digestData), "ASCII");
          calcDigest = calcDigest.trim();

          if (!storedDigest.equals(calcDigest))
          {
            if (debug)
            {
              this.logger.log("Hashwert Prüfung von Datei:" + lentryName + " fehlgeschlagen", 2);
            }
            return false;
          }
        } catch (Exception e)
        {
          if (debug)
          {
            this.logger.log("Fehler bei der Hashwert-Prüfung von Datei:" + e.getMessage(), 2);
          }
          throw new JarVerifyException("Fehler bei der Hashwert-Prüfung von Datei:" + e.getMessage());
        }
      }
    }
    if (debug)
    {
      this.logger.log("verifySFDigest: ende", 2);
    }
    return true;
  }

  /**
   * Returns false when a listed file's digest differs or cannot be computed, or when an archive
   * entry other than the manifest or a signature file has no digest in the manifest. A manifest
   * section naming a missing file throws, unless it looks like a digest-less directory section.
   */
  private boolean verifyManifestDigest() throws JarVerifyException
  {
    if (debug)
    {
      this.logger.log("verifyManifestDigest: start", 2);
    }

    JarEntryData dataEntry;
    byte[] data;
    MessageDigest digest;

    Vector lentries = this.manifest.getSectionNames();
    for (int i = 0; i < lentries.size(); i++)
    {
      String entryName = (String) lentries.elementAt(i);
      dataEntry = this.archive.getEntry(entryName);
      if (dataEntry == null)
      {
        // a section without digests (e.g. a package's attributes) names no file
        if (entryName.indexOf(".") == -1 && this.manifest.getDigestNames(entryName).size() == 0)
        {
          continue;
        } else
        {
          // Example: a missing "a/b/" section with no digest lines is skipped, but a missing
          // "a/b/C.class" reaches this throw.
          throw new JarVerifyException("File '" + entryName + "' ist nicht in der Biliothek '"
              + this.archive.getFileName() + "' enthalten.");
        }
      }

      Vector allTypeDigests = this.manifest.getDigestNames(entryName);

      for (int j = 0; j < allTypeDigests.size(); j++)
      {
        String typeDigestName = (String) allTypeDigests.elementAt(j);
        String storedDigest = this.manifest.getEntryDigest(dataEntry, typeDigestName);
        digest = getDigest(typeDigestName);

        try
        {
          data = dataEntry.getData();

          // A null result counts as a failed check rather than an error.
          if (data == null)
          {
            return false;
          }

          digest.update(data, 0, data.length);
          byte[] digestData = digest.digest();
          String calcDigest = new String(Utils.base64Encode(digestData), "ASCII");
          calcDigest = calcDigest.trim();

          if (!storedDigest.equals(calcDigest))
          {
            if (debug)
            {
              this.logger.log("Hashwert der Datei:" + entryName + " nicht korrekt", 2);
            }
            return false;
          }
        } catch (Exception e)
        {
          if (debug)
          {
            this.logger.log("Fehler bei der Hashwert Prüfung der Datei:" + entryName, 2);
          }
          return false;
        }
      }
    }

    // every file but the manifest and the signature files must be signed in the manifest
    lentries = this.archive.getEntryNames();
    for (int i = 0; i < lentries.size(); i++)
    {
      String entryName = (String) lentries.elementAt(i);
      // Uppercased first so the match ignores case; only names directly under META-INF count. For
      // example, "META-INF/CERT.SF" and "META-INF/SIG-X" match, but "META-INF/sub/A.SF" does not.
      boolean signatureEntry = entryName.toUpperCase().matches("META-INF/(MANIFEST\\.MF|[^/]+\\.(SF|RSA|DSA|EC)|SIG-[^/]*)");
      if (!signatureEntry && this.manifest.getDigestNames(entryName).size() == 0)
      {
        if (debug)
        {
          this.logger.log("Datei:" + entryName + " ist nicht signiert", 2);
        }
        return false;
      }
    }

    if (debug)
    {
      this.logger.log("verifyManifestDigest: ende", 2);
    }
    return true;
  }

  /**
   * Maps a manifest attribute name to a MessageDigest by cutting at the last "-", so
   * "SHA-256-Digest" becomes "SHA-256" and "MD5-Digest" becomes "MD5". Returns null when no
   * installed provider offers the algorithm; callers then fail inside their try blocks.
   */
  private MessageDigest getDigest(String typeName)
  {
    MessageDigest digest = null;
    // strip the "-Digest" suffix to get the algorithm name
    int idx = typeName.lastIndexOf("-");
    if (idx != -1)
    {
      typeName = typeName.substring(0, idx);
    }
    if (this.digestCache.contains(typeName))
    {
      digest = this.digestCache.get(typeName);
      digest.reset();
    } else
    {
      try
      {
        digest = MessageDigest.getInstance(typeName);
        this.digestCache.put(typeName, digest);
      } catch (NoSuchAlgorithmException e)
      {
        digest = null;
      }
    }
    return digest;
  }

  /**
   * Element-wise comparison that returns false for null or zero-length input even when both sides
   * are alike, so two empty arrays are unequal.
   */
  public boolean bytesEqual(byte[] b1, byte[] b2)
  {
    if (b1 == null || b2 == null)
    {
      return false;
    }
    if ((b1.length == 0) || (b2.length == 0))
    {
      return false;
    }
    if (b1.length != b2.length)
    {
      return false;
    }
    for (int i = 0; i < b1.length; i++)
    {
      if (b1[i] != b2[i])
      {
        return false;
      }
    }
    return true;
  }
}
