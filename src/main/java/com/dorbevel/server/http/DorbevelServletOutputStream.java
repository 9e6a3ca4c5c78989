package com.dorbevel.server.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.ServletOutputStream;

/**
 * The body stream of a DorbevelHttpServletResponse. Bytes are held in a buffer of bufferLength
 * bytes; the first time the buffer must go out, the response writes its status line and headers
 * and binds out (the client stream, or a ByteArrayOutputStream while the output is chained into
 * another servlet). Chunked transfer coding and dropping the body of a HEAD, 204 or 304 response
 * are done here.
 */
public class DorbevelServletOutputStream extends ServletOutputStream
{
  private static final byte[] CRLF = { 13, 10 };
  private static final byte[] LAST_CHUNK = "0\r\n\r\n".getBytes();

  /**
   * Body bytes handed to this stream since the last reset, buffered or not.
   */
  public int bytesWritten;
  public int bufferLength;
  /**
   * Where the body goes; null until the response is committed (or chained).
   */
  public OutputStream out;
  public boolean closed;
  /**
   * The JSP writer that last wrote through this stream.
   */
  public DorbevelJSPWriter jspWriter;

  DorbevelHttpServletResponse response;
  byte[] buffer;
  int count;
  boolean chunked;
  boolean discard;

  DorbevelServletOutputStream(DorbevelHttpServletResponse response, int bufferLength)
  {
    this.bufferLength = bufferLength;
    buffer = new byte[Math.max(bufferLength, 1)];
    reset(response);
  }

  /**
   * Unbinds the stream and empties it for a new response (or the next servlet of a chain).
   */
  public void reset(DorbevelHttpServletResponse response)
  {
    this.response = response;
    out = null;
    closed = false;
    count = 0;
    bytesWritten = 0;
    chunked = false;
    discard = false;
    jspWriter = null;
  }

  void setBufferLength(int length)
  {
    bufferLength = length;
    if (buffer.length != Math.max(length, 1))
      buffer = new byte[Math.max(length, 1)];
  }

  public void write(int b)
    throws IOException
  {
    if (closed)
      return;
    if (count >= bufferLength)
      flushBuffer(false);
    bytesWritten++;
    if (bufferLength == 0)
    {
      buffer[0] = (byte) b;
      writeOut(buffer, 0, 1);
    }
    else
      buffer[count++] = (byte) b;
  }

  public void write(byte[] data, int offset, int length)
    throws IOException
  {
    if (closed || length <= 0)
      return;
    bytesWritten += length;
    if (length <= bufferLength - count)
    {
      System.arraycopy(data, offset, buffer, count, length);
      count += length;
      return;
    }
    flushBuffer(false);
    if (length < bufferLength)
    {
      System.arraycopy(data, offset, buffer, 0, length);
      count = length;
    }
    else
      writeOut(data, offset, length);
  }

  public void write(byte[] data, int offset, int length, DorbevelJSPWriter writer)
    throws IOException
  {
    jspWriter = writer;
    write(data, offset, length);
  }

  public void write(int b, DorbevelJSPWriter writer)
    throws IOException
  {
    jspWriter = writer;
    write(b);
  }

  public void flush()
    throws IOException
  {
    if (closed)
      return;
    flushBuffer(false);
    try
    {
      out.flush();
    }
    catch (IOException e)
    {
      throw new HttpIOException(e.getMessage());
    }
  }

  /**
   * A servlet closing the stream ends its response; inside an include nothing happens.
   */
  public void close()
    throws IOException
  {
    if (!response.isIncluded)
      closeFinally();
  }

  /**
   * Sends what is buffered (so a response that never overflowed the buffer gets a Content-Length),
   * ends a chunked body, and refuses later writes. The client stream itself stays open.
   */
  public void closeFinally()
    throws IOException
  {
    if (closed)
      return;
    flushBuffer(true);
    closed = true;
    try
    {
      out.flush();
    }
    catch (IOException e)
    {
      throw new HttpIOException(e.getMessage());
    }
  }

  void discardBuffer()
  {
    bytesWritten -= count;
    count = 0;
  }

  private void flushBuffer(boolean closing)
    throws IOException
  {
    if (out == null)
      response.bind(closing);
    response.committed = true;
    try
    {
      ByteArrayOutputStream head = response.head;
      if (head.size() > 0)
      {
        if (count > 0 && !chunked && !discard)
        {
          head.write(buffer, 0, count);
          count = 0;
        }
        head.writeTo(out);
        head.reset();
      }
      if (count > 0)
        writeOut(buffer, 0, count);
      count = 0;
      if (closing && chunked)
        out.write(LAST_CHUNK);
    }
    catch (HttpIOException e)
    {
      throw e;
    }
    catch (IOException e)
    {
      throw new HttpIOException(e.getMessage());
    }
  }

  private void writeOut(byte[] data, int offset, int length)
    throws IOException
  {
    if (out == null)
      flushBuffer(false);
    if (discard)
      return;
    try
    {
      if (chunked)
      {
        out.write(Integer.toHexString(length).getBytes());
        out.write(CRLF);
        out.write(data, offset, length);
        out.write(CRLF);
      }
      else
        out.write(data, offset, length);
    }
    catch (IOException e)
    {
      throw new HttpIOException(e.getMessage());
    }
  }
}
