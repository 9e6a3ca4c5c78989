package com.dorbevel.server.loadbalancer;

import com.dorbevel.util.ByteString;

/**
 * Scans raw HTTP header blocks as the load balancer reads them.
 */
public class StreamReader
{
  private static final byte[] SESSION_ID = "jsessionid".getBytes();

  /**
   * The index just past the blank line that ends the header block, or -1 if it is not all there.
   */
  public static int getRequestEnd(byte[] data, int start, int end)
  {
    for (int i = start; i < end - 1; i++)
    {
      if (data[i] == '\n')
      {
        if (data[i + 1] == '\n')
          return i + 2;
        if (data[i + 1] == '\r' && i + 2 < end && data[i + 2] == '\n')
          return i + 3;
      }
    }
    return -1;
  }

  /**
   * The session id the block carries as a JSESSIONID cookie (Cookie or Set-Cookie) or as a
   * ;jsessionid= path parameter, copied out of data; null if there is none.
   */
  public static ByteString getSessionFromRequest(byte[] data, int start, int end)
  {
    for (int i = start; i + SESSION_ID.length < end; i++)
    {
      int x = 0;
      while (x < SESSION_ID.length && (data[i + x] | 0x20) == SESSION_ID[x])
        x++;
      if (x < SESSION_ID.length)
        continue;
      int pos = i + x;
      while (pos < end && data[pos] == ' ')
        pos++;
      if (pos >= end || data[pos++] != '=')
        continue;
      while (pos < end && (data[pos] == ' ' || data[pos] == '"'))
        pos++;
      int valueStart = pos;
      while (pos < end && ";,\" \r\n?&#".indexOf(data[pos]) < 0)
        pos++;
      if (pos > valueStart)
      {
        byte[] value = new byte[pos - valueStart];
        System.arraycopy(data, valueStart, value, 0, value.length);
        return new ByteString(value);
      }
    }
    return null;
  }
}
