package com.dorbevel.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * A mutable string of bytes, one byte per ISO-8859-1 char. The public fields may point into a
 * shared buffer (an HTTP request's input, for example): the wrapping constructors do not copy.
 */
public class ByteString
  implements Cloneable
{
  public byte[] data;
  public int offset;
  public int length;

  public ByteString()
  {
    this(16);
  }

  /**
   * An empty string with room for capacity bytes.
   */
  public ByteString(int capacity)
  {
    data = new byte[capacity];
  }

  public ByteString(String s)
  {
    this(s.length());
    append(s);
  }

  public ByteString(char[] chars)
  {
    this(chars.length);
    for (int i=0; i<chars.length; i++)
      data[i] = (byte) chars[i];
    length = chars.length;
  }

  public ByteString(byte[] data)
  {
    this(data, 0, data.length);
  }

  public ByteString(byte[] data, int offset, int length)
  {
    this.data = data;
    this.offset = offset;
    this.length = length;
  }

  /**
   * Reads a string written as a two-byte big-endian length followed by that many bytes.
   */
  public static ByteString read(InputStream in)
    throws IOException
  {
    int high = in.read();
    int low = in.read();
    if ((high | low) < 0)
      throw new IOException("End of stream");

    ByteString result = new ByteString((high << 8) | low);
    while (result.length < result.data.length)
    {
      int count = in.read(result.data, result.length, result.data.length - result.length);
      if (count < 0)
        throw new IOException("End of stream");
      result.length += count;
    }
    return result;
  }

  public int length()
  {
    return length;
  }

  public char charAt(int index)
  {
    if (index < 0 || index >= length)
      throw new StringIndexOutOfBoundsException(index);
    return (char) (data[offset + index] & 0xFF);
  }

  public int indexOf(int c)
  {
    return indexOf(c, 0);
  }

  public int indexOf(int c, int from)
  {
    for (int i=Math.max(from, 0); i<length; i++)
      if ((data[offset + i] & 0xFF) == c)
        return i;
    return -1;
  }

  public int lastIndexOf(int c)
  {
    for (int i=length-1; i>=0; i--)
      if ((data[offset + i] & 0xFF) == c)
        return i;
    return -1;
  }

  public ByteString substring(int begin)
  {
    return substring(begin, length);
  }

  /**
   * Returns a copy, so appending to it cannot write into this string's buffer.
   */
  public ByteString substring(int begin, int end)
  {
    if (begin < 0 || end > length || begin > end)
      throw new StringIndexOutOfBoundsException("begin " + begin + ", end " + end + ", length " + length);
    ByteString result = new ByteString(end - begin);
    System.arraycopy(data, offset + begin, result.data, 0, end - begin);
    result.length = end - begin;
    return result;
  }

  /**
   * A new string holding this one followed by s.
   */
  public ByteString concat(ByteString s)
  {
    ByteString result = new ByteString(length + s.length);
    return result.append(this).append(s);
  }

  public boolean startsWith(ByteString prefix)
  {
    return prefix.length <= length && regionMatches(0, prefix, false);
  }

  public boolean endsWith(ByteString suffix)
  {
    return suffix.length <= length && regionMatches(length - suffix.length, suffix, false);
  }

  public boolean equalsIgnoreCase(ByteString other)
  {
    return other != null && other.length == length && regionMatches(0, other, true);
  }

  private boolean regionMatches(int start, ByteString other, boolean ignoreCase)
  {
    for (int i=0; i<other.length; i++)
    {
      byte a = data[offset + start + i];
      byte b = other.data[other.offset + i];
      if (a != b && !(ignoreCase && toLower(a) == toLower(b)))
        return false;
    }
    return true;
  }

  private static int toLower(byte b)
  {
    return (b >= 'A' && b <= 'Z') ? b + 32 : b;
  }

  /**
   * Replaces every occurrence in place and returns this string.
   */
  public ByteString replace(char oldChar, char newChar)
  {
    for (int i=offset; i<offset+length; i++)
      if (data[i] == (byte) oldChar)
        data[i] = (byte) newChar;
    return this;
  }

  /**
   * Parses the decimal number in the string; surrounding spaces are skipped. Returns -1 when the
   * string is not a number or does not fit an int.
   */
  public int getInt()
  {
    int i = offset, end = offset + length;
    while (i < end && data[i] == ' ')
      i++;
    while (end > i && data[end - 1] == ' ')
      end--;
    boolean negative = i < end && data[i] == '-';
    if (negative || (i < end && data[i] == '+'))
      i++;
    if (i == end)
      return -1;

    long value = 0;
    for (; i<end; i++)
    {
      int digit = data[i] - '0';
      if (digit < 0 || digit > 9)
        return -1;
      value = value * 10 + digit;
      if (value > Integer.MAX_VALUE)
        return -1;
    }
    return (int) (negative ? -value : value);
  }

  /**
   * A copy of the bytes, starting at index 0.
   */
  public byte[] getBytes()
  {
    byte[] result = new byte[length];
    System.arraycopy(data, offset, result, 0, length);
    return result;
  }

  public void reset()
  {
    offset = 0;
    length = 0;
  }

  private void ensureCapacity(int extra)
  {
    if (offset + length + extra > data.length)
    {
      byte[] newData = new byte[Math.max(length + extra, length * 2 + 16)];
      System.arraycopy(data, offset, newData, 0, length);
      data = newData;
      offset = 0;
    }
  }

  public ByteString append(String s)
  {
    return append(s, false);
  }

  /**
   * With escapeUnicode, chars above 127 are written as Java \\uXXXX escapes, so the text is
   * valid in generated source (string literals and comments alike) whatever the file's encoding.
   */
  public ByteString append(String s, boolean escapeUnicode)
  {
    if (s == null)
      s = "null";
    int count = s.length();
    ensureCapacity(count);
    for (int i=0; i<count; i++)
    {
      char c = s.charAt(i);
      if (escapeUnicode && c > 127)
      {
        String hex = Integer.toHexString(c);
        append("\\u0000".substring(0, 6 - hex.length())).append(hex);
      }
      else
      {
        if (offset + length == data.length)
          ensureCapacity(count - i);
        data[offset + length++] = (byte) c;
      }
    }
    return this;
  }

  public ByteString append(ByteString s)
  {
    if (s == null)
      return append("null");
    ensureCapacity(s.length);
    System.arraycopy(s.data, s.offset, data, offset + length, s.length);
    length += s.length;
    return this;
  }

  public ByteString append(char c)
  {
    ensureCapacity(1);
    data[offset + length++] = (byte) c;
    return this;
  }

  public ByteString append(int i)
  {
    return append(String.valueOf(i));
  }

  public boolean equals(Object o)
  {
    if (o == this)
      return true;
    if (!(o instanceof ByteString))
      return false;
    ByteString other = (ByteString) o;
    return other.length == length && regionMatches(0, other, false);
  }

  public int hashCode()
  {
    int hash = 0;
    for (int i=offset; i<offset+length; i++)
      hash = 31 * hash + (data[i] & 0xFF);
    return hash;
  }

  /**
   * A deep copy: changes to the clone do not reach this string.
   */
  public Object clone()
  {
    return substring(0, length);
  }

  public String toString()
  {
    char[] chars = new char[length];
    for (int i=0; i<length; i++)
      chars[i] = (char) (data[offset + i] & 0xFF);
    return new String(chars);
  }

  public String toString(String encoding)
    throws UnsupportedEncodingException
  {
    return encoding == null ? toString() : new String(data, offset, length, encoding);
  }
}
