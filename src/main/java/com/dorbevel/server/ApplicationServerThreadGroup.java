package com.dorbevel.server;

/**
 * The thread group of a server's threads; what escapes a thread of it goes to the server's log.
 */
public class ApplicationServerThreadGroup
  extends ThreadGroup
{
  public ApplicationServer server;

  public ApplicationServerThreadGroup(String name, ApplicationServer server)
  {
    super(name);
    this.server = server;
  }

  public void uncaughtException(Thread thread, Throwable t)
  {
    if (server != null)
      server.log("Uncaught exception in thread " + thread.getName(), t);
    else
      super.uncaughtException(thread, t);
  }
}
