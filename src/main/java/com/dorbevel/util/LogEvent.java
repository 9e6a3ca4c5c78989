package com.dorbevel.util;

import java.io.Serializable;
import java.util.Date;

/**
 * One logged message, with the time it was made and an optional cause.
 */
public class LogEvent
  implements Serializable
{
  protected String message;
  protected Throwable throwable;
  protected long time;

  public LogEvent(String message)
  {
    this(message, null);
  }

  public LogEvent(String message, Throwable throwable)
  {
    this.message = message;
    this.throwable = throwable;
    this.time = System.currentTimeMillis();
  }

  public String getMessage()
  {
    return message;
  }

  public Throwable getThrowable()
  {
    return throwable;
  }

  public long getTime()
  {
    return time;
  }

  /**
   * A copy that can be sent to a remote client: the cause, whose class or fields the client may
   * not have, is replaced by a plain Exception with the same text and stack trace.
   */
  public LogEvent getSerializableVersion()
  {
    if (throwable == null)
      return this;

    Exception cause = new Exception(throwable.toString());
    cause.setStackTrace(throwable.getStackTrace());
    LogEvent copy = new LogEvent(message, cause);
    copy.time = time;
    return copy;
  }

  public String toString()
  {
    return new Date(time) + " " + message + (throwable == null ? "" : ": " + throwable);
  }
}
