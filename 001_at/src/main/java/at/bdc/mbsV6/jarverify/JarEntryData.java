package at.bdc.mbsV6.jarverify;

/**
 * name and content of one entry of a jar archive
 */
final class JarEntryData
{
  private String name;

  private byte[] data;

  public JarEntryData(String _name, byte[] _data)
  {
    this.name = _name;
    this.data = _data;
  }

  public String getName()
  {
    return this.name;
  }

  public byte[] getData()
  {
    return this.data;
  }
}
