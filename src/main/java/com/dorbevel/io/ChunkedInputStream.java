package com.dorbevel.io;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an HTTP/1.1 chunked body: hex size line (extensions ignored), data, CRLF, ... until the
 * zero chunk and its trailer lines, after which it reports end of stream.
 */
public class ChunkedInputStream extends InputStream
{
  protected InputStream in;
  protected int remaining;
  protected boolean done;

  public ChunkedInputStream(InputStream in)
  {
    this.in = in;
  }

  private String readLine() throws IOException
  {
    StringBuffer line = new StringBuffer();
    int c;
    while ((c = in.read()) != '\n')
    {
      if (c < 0)
        throw new EOFException("Premature end of chunked data");
      if (c != '\r')
        line.append((char) c);
    }
    return line.toString();
  }

  /**
   * Moves to the next chunk when the current one is used up; false at the end of the body.
   */
  private boolean nextChunk() throws IOException
  {
    if (done)
      return false;
    if (remaining > 0)
      return true;

    String line = readLine();
    if (line.length() == 0) // the CRLF closing the previous chunk
      line = readLine();
    int end = line.indexOf(';');
    String size = (end >= 0 ? line.substring(0, end) : line).trim();
    try
    {
      remaining = Integer.parseInt(size, 16);
    }
    catch (NumberFormatException e)
    {
      throw new IOException("Invalid chunk size: " + size);
    }
    if (remaining <= 0)
    {
      while (readLine().length() > 0)
        ; // trailer headers
      done = true;
      return false;
    }
    return true;
  }

  public int read() throws IOException
  {
    if (!nextChunk())
      return -1;
    int c = in.read();
    if (c < 0)
      throw new EOFException("Premature end of chunked data");
    remaining--;
    return c;
  }

  public int read(byte[] data, int offset, int length) throws IOException
  {
    if (length == 0)
      return 0;
    if (!nextChunk())
      return -1;
    int read = in.read(data, offset, Math.min(length, remaining));
    if (read < 0)
      throw new EOFException("Premature end of chunked data");
    remaining -= read;
    return read;
  }

  public int available() throws IOException
  {
    return done ? 0 : Math.min(remaining, in.available());
  }

  /**
   * Ends this body only: the underlying connection stays open.
   */
  public void close()
  {
    done = true;
  }
}
