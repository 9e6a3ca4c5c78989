/*
 * Prefixes each line of output with the current date and time. The stamp is written only when the
 * first byte of a line arrives, so a trailing newline emits no stamp until more data follows.
 */
package com.dorbevel.io;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Starts every line written through it with the current date and time.
 */
public class TimestampOutputStream extends FilterOutputStream
{
  private final SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd HH:mm:ss ");
  private boolean lineStart = true;

  public TimestampOutputStream(OutputStream out)
  {
    super(out);
  }

  public synchronized void write(int b) throws IOException
  {
    if (lineStart)
      out.write(format.format(new Date()).getBytes());
    out.write(b);
    lineStart = b == '\n';
  }

  public synchronized void write(byte[] data, int offset, int length) throws IOException
  {
    int end = offset + length;
    while (offset < end)
    {
      if (lineStart)
        out.write(format.format(new Date()).getBytes());
      int lineEnd = offset;
      // The scan stops just after the newline, so "a\nb" is written as "a\n" and then, after a new
      // stamp, "b", which leaves lineStart false.
      while (lineEnd < end && data[lineEnd++] != '\n')
        ;
      out.write(data, offset, lineEnd - offset);
      lineStart = data[lineEnd - 1] == '\n';
      offset = lineEnd;
    }
  }
}
