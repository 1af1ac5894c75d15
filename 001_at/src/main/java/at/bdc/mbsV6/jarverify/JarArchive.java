package at.bdc.mbsV6.jarverify;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * The entries of a jar archive, read into memory, with its manifest and
 * signature files. A signer's alias is the base name of its .SF file.
 */
final class JarArchive
{
  private String fileName;

  private Hashtable<String, JarEntryData> entries = new Hashtable<String, JarEntryData>();

  private Hashtable<String, SignatureFile> signatureFiles = new Hashtable<String, SignatureFile>();

  private Manifest2 manifest;

  public JarArchive(File file) throws ZipException, IOException
  {
    this.fileName = file.getPath();
    ZipFile zip = new ZipFile(file);
    try
    {
      Enumeration<? extends ZipEntry> e = zip.entries();
      while (e.hasMoreElements())
      {
        ZipEntry ze = e.nextElement();
        if (!ze.isDirectory())
        {
          this.entries.put(ze.getName(), new JarEntryData(ze.getName(), zip.getInputStream(ze).readAllBytes()));
        }
      }
    } finally
    {
      zip.close();
    }

    JarEntryData mf = getEntry(ManifestNames.MANIFEST_PATH);
    if (mf != null)
    {
      this.manifest = new Manifest2(mf.getData().length, new ByteArrayInputStream(mf.getData()));
    }
    for (JarEntryData d : this.entries.values())
    {
      String n = d.getName();
      if (n.startsWith(ManifestNames.META_INF_DIR + "/") && n.toUpperCase().endsWith(".SF") && n.indexOf('/', 9) == -1)
      {
        SignatureFile sf = new SignatureFile(n, d.getData().length, new ByteArrayInputStream(d.getData()));
        this.signatureFiles.put(sf.getBaseName(), sf);
      }
    }
  }

  public String getFileName()
  {
    return this.fileName;
  }

  public Manifest2 getManifest()
  {
    return this.manifest;
  }

  public boolean hasEntry(String name)
  {
    return this.entries.containsKey(name);
  }

  public JarEntryData getEntry(String name)
  {
    return this.entries.get(name);
  }

  public Vector getEntryNames()
  {
    return new Vector<String>(this.entries.keySet());
  }

  public Vector getAliases()
  {
    return new Vector<String>(this.signatureFiles.keySet());
  }

  public SignatureFile getSignatureFile(String alias)
  {
    return this.signatureFiles.get(alias);
  }

  /**
   * @return the .RSA or .DSA signature block of the alias, null if there is none
   */
  public JarEntryData getSignatureBlockFile(String alias)
  {
    JarEntryData block = getEntry(ManifestNames.META_INF_DIR + "/" + alias + ".RSA");
    if (block == null)
    {
      block = getEntry(ManifestNames.META_INF_DIR + "/" + alias + ".DSA");
    }
    return block;
  }

  public void close()
  {
    this.entries.clear();
    this.signatureFiles.clear();
  }
}
