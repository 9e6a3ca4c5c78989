package com.dorbevel.server.http;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Sends a response body to the web server as AJP13 SEND_BODY_CHUNK packets
 * ('A' 'B' length, 3, chunk length, chunk, 0) and ends a response with END_RESPONSE
 * ('A' 'B' 0 2, 5, reuse). The packet header is built in the caller-supplied buffer. A single
 * byte written alone goes out as it is: that is the answer to a ping.
 */
public class AJPOutputStream extends OutputStream
{
  /**
   * Largest chunk that fits an 8192-byte packet: 8 bytes go to the packet and chunk headers.
   */
  static final int MAX_CHUNK_SIZE = 8192 - 8;

  private OutputStream out;
  private byte[] header;
  private boolean closeBuffer;

  public AJPOutputStream(OutputStream out, byte[] header)
  {
    this.out = out;
    this.header = header;
  }

  /**
   * Rebinds the stream to another connection.
   */
  public void setNewState(OutputStream out)
  {
    this.out = out;
    closeBuffer = false;
  }

  /**
   * With true, the body of the current response is complete and later writes are dropped.
   */
  public void setCloseBuffer(boolean closeBuffer)
  {
    this.closeBuffer = closeBuffer;
  }

  public void write(int b)
    throws IOException
  {
    out.write(b);
  }

  public void write(byte[] data, int offset, int length)
    throws IOException
  {
    if (closeBuffer)
      return;
    while (length > 0)
    {
      int size = Math.min(length, MAX_CHUNK_SIZE);
      header[0] = 'A';
      header[1] = 'B';
      header[2] = (byte) ((size + 4) >> 8);
      header[3] = (byte) (size + 4);
      header[4] = 3;
      header[5] = (byte) (size >> 8);
      header[6] = (byte) size;
      out.write(header, 0, 7);
      out.write(data, offset, size);
      out.write(0);
      offset += size;
      length -= size;
    }
  }

  /**
   * Sends END_RESPONSE, telling the web server the connection can be reused.
   */
  public void endRequest()
    throws IOException
  {
    header[0] = 'A';
    header[1] = 'B';
    header[2] = 0;
    header[3] = 2;
    header[4] = 5;
    header[5] = 1;
    out.write(header, 0, 6);
    out.flush();
  }

  public void flush()
    throws IOException
  {
    out.flush();
  }

  public void close()
    throws IOException
  {
    out.close();
  }
}
