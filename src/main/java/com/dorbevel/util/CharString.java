package com.dorbevel.util;

/**
 * A mutable string of chars, the char counterpart of ByteString, with the same public fields.
 */
public class CharString
{
  public char[] data;
  public int offset;
  public int length;

  public CharString(int capacity)
  {
    data = new char[capacity];
  }

  public CharString(String s)
  {
    data = s.toCharArray();
    length = data.length;
  }

  public int length()
  {
    return length;
  }

  public char charAt(int index)
  {
    if (index < 0 || index >= length)
      throw new StringIndexOutOfBoundsException(index);
    return data[offset + index];
  }

  private void ensureCapacity(int extra)
  {
    if (offset + length + extra > data.length)
    {
      char[] newData = new char[Math.max(length + extra, length * 2 + 16)];
      System.arraycopy(data, offset, newData, 0, length);
      data = newData;
      offset = 0;
    }
  }

  public CharString append(char c)
  {
    ensureCapacity(1);
    data[offset + length++] = c;
    return this;
  }

  public CharString append(String s)
  {
    ensureCapacity(s.length());
    s.getChars(0, s.length(), data, offset + length);
    length += s.length();
    return this;
  }

  public boolean equals(Object o)
  {
    return o instanceof CharString && o.toString().equals(toString());
  }

  public int hashCode()
  {
    return toString().hashCode();
  }

  public String toString()
  {
    return new String(data, offset, length);
  }
}
