package com.dorbevel.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Hands every event, and every setting, on to each logger added to it.
 */
public class CollectionLogger
  implements Logger
{
  private List loggers = new ArrayList();

  public CollectionLogger()
  {
  }

  public synchronized void addLogger(Logger logger)
  {
    loggers.add(logger);
  }

  private synchronized Logger[] getLoggers()
  {
    return (Logger[]) loggers.toArray(new Logger[loggers.size()]);
  }

  public void log(LogEvent event)
  {
    Logger[] all = getLoggers();
    for (int i=0; i<all.length; i++)
      all[i].log(event);
  }

  public void setContext(LoggerContext context)
  {
    Logger[] all = getLoggers();
    for (int i=0; i<all.length; i++)
      all[i].setContext(context);
  }

  public void setLogTimestamp(boolean logTimestamp)
  {
    Logger[] all = getLoggers();
    for (int i=0; i<all.length; i++)
      all[i].setLogTimestamp(logTimestamp);
  }

  public void close()
  {
    Logger[] all = getLoggers();
    for (int i=0; i<all.length; i++)
      all[i].close();
  }

  public void init(Properties properties)
  {
    Logger[] all = getLoggers();
    for (int i=0; i<all.length; i++)
      all[i].init(properties);
  }
}
