package com.dorbevel.io;

import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.LoggerContext;

import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * A logger printing each event as a line (with its time unless switched off), and the stack
 * trace of its cause, to a stream.
 */
public class OutputStreamLogger implements Logger
{
  private final PrintStream out;
  private final SimpleDateFormat format = new SimpleDateFormat("yy/MM/dd HH:mm:ss ");
  private boolean logTimestamp = true;

  public OutputStreamLogger(PrintStream out) throws IOException
  {
    if (out == null)
      throw new IOException("No stream to log to");
    this.out = out;
  }

  public synchronized void log(LogEvent event)
  {
    out.println((logTimestamp ? format.format(new Date(event.getTime())) : "") + event.getMessage());
    if (event.getThrowable() != null)
      event.getThrowable().printStackTrace(out);
    out.flush();
  }

  public void setContext(LoggerContext context)
  {
  }

  public void setLogTimestamp(boolean logTimestamp)
  {
    this.logTimestamp = logTimestamp;
  }

  public void close()
  {
    out.flush();
  }

  public void init(Properties properties)
  {
  }
}
