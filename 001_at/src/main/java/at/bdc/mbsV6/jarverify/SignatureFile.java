/*
 * Parses a JAR signature file's main section into a map from digest attribute names to Base64
 * digests of the whole manifest. It exposes those digests and a base name derived from the entry
 * path. Parsing happens once in the constructor, using content and separator inherited from
 * Manifest2.
 */
package at.bdc.mbsV6.jarverify;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class SignatureFile extends Manifest2
{
  private Hashtable<String, String> digests = new Hashtable<String, String>();

  public SignatureFile(String _name, long _size, InputStream _content)
  {
    super(_size, _content);
    this.name = _name;

    parseSections();
  }

  private void parseSections()
  {
    // main section only: everything before the first "Name: " header, if there is one
    int lnameIdx = this.content.indexOf(this.separator + ManifestNames.NAME_HEADER);
    String ltmpContent = lnameIdx == -1 ? this.content : this.content.substring(0, lnameIdx);

    // join continuation lines (lines starting with a space)
    while (true)
    {
      // Joins a continuation line by deleting a separator and the one space after it: "…: ab" +
      // separator + " cd" becomes "…: abcd".
      int idx = ltmpContent.indexOf(this.separator + " ");
      if (idx == -1)
      {
        break;
      }
      ltmpContent = ltmpContent.substring(0, idx)
          + ltmpContent.substring(idx + this.separator.length() + 1, ltmpContent.length());
    }

    int idx = 0;
    int oldidx = 0;
    String sub = null;
    Vector sfsubs = new Vector();
    // Cuts lines at each separator; text after the last separator is not collected.
    while (true)
    {
      idx = ltmpContent.indexOf(this.separator, oldidx);
      if (idx == -1)
      {
        break;
      }

      sub = ltmpContent.substring(oldidx, idx);
      sfsubs.addElement(sub);
      oldidx = idx + this.separator.length();
    }

    for (int i = 0; i < sfsubs.size(); i++)
    {
      sub = (String) sfsubs.elementAt(i);
      idx = sub.indexOf("-Manifest: ");
      if (idx == -1)
      {
        continue;
      }
      // Example: "SHA-256-Digest-Manifest: abc=" stores key "SHA-256-Digest" with value "abc="; a
      // later duplicate key replaces the earlier one.
      String aname = sub.substring(0, idx);
      String value = sub.substring(idx + "-Manifest: ".length(), sub.length());
      this.digests.put(aname, value);
    }
  }

  public String getDigest(String digestName)
  {
    return this.digests.get(digestName);
  }

  /**
   * The names come in Hashtable enumeration order, not file order.
   */
  public Vector getManifestDigestNames()
  {
    Enumeration keys = this.digests.keys();
    Vector ve = new Vector();
    while (keys.hasMoreElements())
    {
      String digestName = (String) keys.nextElement();
      ve.addElement(digestName);
    }
    return ve;
  }

  /**
   * Example: "META-INF/CERT.SF" gives "CERT", and a name with no dot gives null.
   */
  public String getBaseName()
  {
    if (this.name.indexOf(".") == -1)
    {
      return null;
    } else
    {
      return this.name.substring(this.name.lastIndexOf("/") + 1, this.name.lastIndexOf("."));
    }
  }

}
