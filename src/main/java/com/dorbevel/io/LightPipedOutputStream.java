package com.dorbevel.io;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The writing end of an in-memory pipe; its reading end is getInputStream(). Unlike
 * java.io.PipedOutputStream it does not track the threads using it, and it never blocks.
 */
public class LightPipedOutputStream extends OutputStream
{
  protected LightPipedInputStream in = new LightPipedInputStream();

  public LightPipedInputStream getInputStream()
  {
    return in;
  }

  public void write(int b) throws IOException
  {
    in.receive(new byte[] {(byte) b}, 0, 1);
  }

  public void write(byte[] data, int offset, int length) throws IOException
  {
    in.receive(data, offset, length);
  }

  /**
   * The reader sees end of stream once the bytes written before are read.
   */
  public void close()
  {
    in.closeWriter();
  }
}
