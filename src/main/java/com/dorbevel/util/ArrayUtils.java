package com.dorbevel.util;

public class ArrayUtils
{
  /**
   * Copies chars into a byte buffer, one byte per char (ISO-8859-1).
   */
  public static void copyArray(char[] from, int fromPos, byte[] to, int toPos, int length)
  {
    for (int i=0; i<length; i++)
      to[toPos + i] = (byte) from[fromPos + i];
  }

  /**
   * Writes v in decimal ASCII at pos and returns the position after the last digit.
   */
  public static int writeInt(byte[] buffer, int pos, long v)
  {
    if (v < 0)
    {
      buffer[pos++] = '-';
      if (v == Long.MIN_VALUE)
      {
        byte[] digits = "9223372036854775808".getBytes();
        System.arraycopy(digits, 0, buffer, pos, digits.length);
        return pos + digits.length;
      }
      v = -v;
    }

    int end = pos;
    long rest = v;
    do
    {
      end++;
      rest /= 10;
    }
    while (rest != 0);

    for (int i=end-1; i>=pos; i--)
    {
      buffer[i] = (byte) ('0' + v % 10);
      v /= 10;
    }
    return end;
  }

  public static boolean compare(byte[] a, int aPos, int aLength, byte[] b, int bPos, int bLength)
  {
    if (aLength != bLength)
      return false;
    for (int i=0; i<aLength; i++)
      if (a[aPos + i] != b[bPos + i])
        return false;
    return true;
  }
}
