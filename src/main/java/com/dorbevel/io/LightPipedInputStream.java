package com.dorbevel.io;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;

/**
 * The reading end of a LightPipedOutputStream. The buffer grows as needed; a read waits for
 * data at most the timeout (in milliseconds, 0 = no limit), then throws SocketTimeoutException.
 */
public class LightPipedInputStream extends InputStream
{
  private byte[] buffer = new byte[1024];
  private int start;
  private int count;
  private boolean writerClosed;
  private boolean closed;
  private long timeout;

  LightPipedInputStream()
  {
  }

  public long getTimeout()
  {
    return timeout;
  }

  public void setTimeout(long timeout)
  {
    this.timeout = timeout;
  }

  synchronized void receive(byte[] data, int offset, int length) throws IOException
  {
    if (closed || writerClosed)
      throw new IOException("Pipe closed");
    if (start + count + length > buffer.length)
    {
      byte[] target = count + length > buffer.length ? new byte[Math.max(buffer.length * 2, count + length)] : buffer;
      System.arraycopy(buffer, start, target, 0, count);
      buffer = target;
      start = 0;
    }
    System.arraycopy(data, offset, buffer, start + count, length);
    count += length;
    notifyAll();
  }

  synchronized void closeWriter()
  {
    writerClosed = true;
    notifyAll();
  }

  /**
   * Waits until there is data, the writer closed or the timeout passed; false at end of stream.
   */
  private boolean await() throws IOException
  {
    long end = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
    while (count == 0)
    {
      if (closed || writerClosed)
        return false;
      long wait = 0;
      if (end > 0 && (wait = end - System.currentTimeMillis()) <= 0)
        throw new SocketTimeoutException("Read timed out");
      try
      {
        wait(wait);
      }
      catch (InterruptedException e)
      {
        throw new java.io.InterruptedIOException();
      }
    }
    return true;
  }

  public synchronized int read() throws IOException
  {
    if (!await())
      return -1;
    count--;
    return buffer[start++] & 0xFF;
  }

  public synchronized int read(byte[] data, int offset, int length) throws IOException
  {
    if (length == 0)
      return 0;
    if (!await())
      return -1;
    int n = Math.min(length, count);
    System.arraycopy(buffer, start, data, offset, n);
    start += n;
    count -= n;
    return n;
  }

  public synchronized int available()
  {
    return count;
  }

  /**
   * Further writes fail; bytes already received can still be read (a socket closed by its peer
   * keeps what arrived before).
   */
  public synchronized void close()
  {
    closed = true;
    notifyAll();
  }
}
