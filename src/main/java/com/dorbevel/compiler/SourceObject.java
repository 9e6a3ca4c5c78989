package com.dorbevel.compiler;

import com.dorbevel.util.ByteString;

/**
 * A Compilable made of a class name and its source, given as a ByteString, String, byte[] or char[],
 * or null when the source is already on disk.
 */
public class SourceObject implements Compilable
{
  private String name;
  private Object source;

  public SourceObject(String name, Object source)
  {
    this.name = name;
    this.source = source;
  }

  public String getName()
  {
    return name;
  }

  public ByteString getSource()
  {
    if (source == null || source instanceof ByteString)
      return (ByteString) source;
    if (source instanceof byte[])
      return new ByteString((byte[]) source);
    if (source instanceof char[])
      return new ByteString((char[]) source);
    return new ByteString(source.toString());
  }

  public void cleanSource()
  {
    source = null;
  }

  public String toString()
  {
    return name;
  }
}
