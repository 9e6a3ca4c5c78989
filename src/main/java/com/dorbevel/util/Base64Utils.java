/*
 * Encodes bytes as Base64 chars by packing each group of up to three bytes into 24 bits and
 * emitting four chars, with '=' padding for a short last group.
 */
package com.dorbevel.util;

/**
 * Base64 (RFC 2045 alphabet, '=' padding, no line breaks).
 */
public class Base64Utils
{
  private static final char[] ALPHABET =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

  public static char[] encode(byte[] data)
  {
    // Every group takes four chars, rounded up, so 5 bytes give (5+2)/3*4 = 8 chars.
    char[] out = new char[(data.length + 2) / 3 * 4];
    int o = 0;
    for (int i=0; i<data.length; i+=3)
    {
      int remaining = data.length - i;
      int bits = (data[i] & 0xFF) << 16;
      if (remaining > 1)
        bits |= (data[i + 1] & 0xFF) << 8;
      if (remaining > 2)
        bits |= data[i + 2] & 0xFF;

      out[o++] = ALPHABET[(bits >> 18) & 63];
      out[o++] = ALPHABET[(bits >> 12) & 63];
      // One leftover byte gives two '=' chars, and two leftover bytes give one.
      out[o++] = remaining > 1 ? ALPHABET[(bits >> 6) & 63] : '=';
      out[o++] = remaining > 2 ? ALPHABET[bits & 63] : '=';
    }
    return out;
  }
}
