package com.dorbevel.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * A buffered stream that refills its buffer with a single read of the underlying stream, so it
 * never blocks for more bytes than the peer has sent. The buffer may be given (and reused).
 */
public class SingleReadBufferInputStream extends InputStream
{
  protected InputStream in;
  protected byte[] buffer;
  protected int pos;
  protected int count;

  public SingleReadBufferInputStream(InputStream in)
  {
    this(in, null);
  }

  public SingleReadBufferInputStream(InputStream in, byte[] buffer)
  {
    this.in = in;
    this.buffer = buffer != null ? buffer : new byte[4096];
  }

  private boolean fill() throws IOException
  {
    pos = 0;
    count = in.read(buffer, 0, buffer.length);
    if (count < 0)
    {
      count = 0;
      return false;
    }
    return true;
  }

  public int read() throws IOException
  {
    while (pos >= count)
      if (!fill())
        return -1;
    return buffer[pos++] & 0xFF;
  }

  public int read(byte[] data, int offset, int length) throws IOException
  {
    if (length == 0)
      return 0;
    if (pos >= count)
    {
      // large reads go straight to the stream
      if (length >= buffer.length)
        return in.read(data, offset, length);
      while (pos >= count)
        if (!fill())
          return -1;
    }
    int n = Math.min(length, count - pos);
    System.arraycopy(buffer, pos, data, offset, n);
    pos += n;
    return n;
  }

  public long skip(long n) throws IOException
  {
    if (pos >= count)
      return in.skip(n);
    int skipped = (int) Math.min(n, count - pos);
    pos += skipped;
    return skipped;
  }

  public int available() throws IOException
  {
    return (count - pos) + in.available();
  }

  public void close() throws IOException
  {
    in.close();
  }
}
