package com.dorbevel.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * A connection that reads a region of a byte array.
 */
public class MemoryURLConnection
  extends URLConnection
{
  private byte[] data;
  private int offset;
  private int length;

  public MemoryURLConnection(URL url, byte[] data, int offset, int length)
  {
    super(url);
    this.data = data;
    this.offset = offset;
    this.length = length;
  }

  public void connect()
  {
    connected = true;
  }

  public InputStream getInputStream()
  {
    connect();
    return new ByteArrayInputStream(data, offset, length);
  }

  public int getContentLength()
  {
    return length;
  }

  public String getContentType()
  {
    String type = guessContentTypeFromName(url.getFile());
    return type == null ? "content/unknown" : type;
  }
}
