package com.dorbevel.io;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Map;

/**
 * A print stream that writes to the stream the map holds for the current thread (Thread ->
 * PrintStream), or to the default stream for threads without one.
 */
public class ThreadsPrintStream extends PrintStream
{
  public ThreadsPrintStream(Map streams, PrintStream defaultStream)
  {
    super(new ThreadSwitch(streams, defaultStream), true);
  }

  private static class ThreadSwitch extends OutputStream
  {
    private final Map streams;
    private final PrintStream defaultStream;

    ThreadSwitch(Map streams, PrintStream defaultStream)
    {
      this.streams = streams;
      this.defaultStream = defaultStream;
    }

    private PrintStream current()
    {
      PrintStream stream;
      synchronized (streams)
      {
        stream = (PrintStream) streams.get(Thread.currentThread());
      }
      return stream != null ? stream : defaultStream;
    }

    public void write(int b)
    {
      current().write(b);
    }

    public void write(byte[] data, int offset, int length)
    {
      current().write(data, offset, length);
    }

    public void flush()
    {
      current().flush();
    }

    public void close()
    {
      current().flush();
    }
  }
}
