package at.bdc.mbsV6.jarverify;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A manifest (or signature file): its raw bytes, its text, and its named
 * sections ("Name: " header) with their attributes and raw bytes.
 */
class Manifest2
{
  protected String name = ManifestNames.MANIFEST_PATH;

  protected String content = "";

  protected String separator = "\r\n";

  private byte[] bytes;

  private Vector<String> sectionNames = new Vector<String>();

  private Hashtable<String, byte[]> sectionBytes = new Hashtable<String, byte[]>();

  private Hashtable<String, Hashtable<String, String>> sectionAttributes = new Hashtable<String, Hashtable<String, String>>();

  public Manifest2(long _size, InputStream _content)
  {
    try
    {
      this.bytes = _size >= 0 ? _content.readNBytes((int) _size) : _content.readAllBytes();
    } catch (IOException e)
    {
      this.bytes = new byte[0];
    }
    this.content = new String(this.bytes, StandardCharsets.UTF_8);
    if (this.content.indexOf("\r\n") == -1)
    {
      this.separator = this.content.indexOf("\n") != -1 ? "\n" : "\r";
    }

    // sections end with an empty line; the first one is the main section
    String blank = this.separator + this.separator;
    int start = this.content.indexOf(blank);
    while (start != -1 && start + blank.length() < this.content.length())
    {
      start += blank.length();
      int end = this.content.indexOf(blank, start);
      String section = end == -1 ? this.content.substring(start) : this.content.substring(start, end + blank.length());
      Hashtable<String, String> attrs = new Hashtable<String, String>();
      // join continuation lines (lines starting with a space)
      String[] lines = section.replace(this.separator + " ", "").split(this.separator);
      for (int i = 0; i < lines.length; i++)
      {
        int idx = lines[i].indexOf(": ");
        if (idx > 0)
        {
          attrs.put(lines[i].substring(0, idx), lines[i].substring(idx + 2));
        }
      }
      String sectionName = attrs.get("Name");
      if (sectionName != null)
      {
        this.sectionNames.addElement(sectionName);
        this.sectionBytes.put(sectionName, section.getBytes(StandardCharsets.UTF_8));
        this.sectionAttributes.put(sectionName, attrs);
      }
      start = end;
    }
  }

  public byte[] getBytes()
  {
    return this.bytes;
  }

  public Vector getSectionNames()
  {
    return new Vector<String>(this.sectionNames);
  }

  public byte[] getSectionBytes(String sectionName)
  {
    return this.sectionBytes.get(sectionName);
  }

  /**
   * @return the names of the digest attributes of the section, e.g. "SHA-256-Digest"
   */
  public Vector getDigestNames(String sectionName)
  {
    Vector<String> names = new Vector<String>();
    Hashtable<String, String> attrs = this.sectionAttributes.get(sectionName);
    if (attrs != null)
    {
      for (Enumeration<String> e = attrs.keys(); e.hasMoreElements();)
      {
        String key = e.nextElement();
        if (key.endsWith("-Digest"))
        {
          names.addElement(key);
        }
      }
    }
    return names;
  }

  public String getSectionDigest(String sectionName, String digestName)
  {
    Hashtable<String, String> attrs = this.sectionAttributes.get(sectionName);
    return attrs == null ? null : attrs.get(digestName);
  }

  public String getEntryDigest(JarEntryData entry, String digestName)
  {
    return getSectionDigest(entry.getName(), digestName);
  }
}
