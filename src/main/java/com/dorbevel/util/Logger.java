package com.dorbevel.util;

import java.util.Properties;

/**
 * A destination for log events. init receives the properties of the logger's configuration.
 */
public interface Logger
{
  public void log(LogEvent event);

  public void setContext(LoggerContext context);

  public void setLogTimestamp(boolean logTimestamp);

  public void close();

  public void init(Properties properties);
}
