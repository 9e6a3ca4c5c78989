package com.dorbevel.server;

/**
 * The pool that runs connection work (listeners and connection readers) when server.xml enables
 * it with the cx-min, cx-max, cx-queue and cx-keepAlive attributes of &lt;global-thread-pool&gt;.
 */
public class ConnectionThreadPool
  extends ApplicationServerThreadPool
{
  public ConnectionThreadPool(ApplicationServer server, ThreadGroup threadGroup)
  {
    super(server, threadGroup);
  }

  protected void configure(XMLApplicationServerConfig config)
  {
    minPoolSize = config.getConnectionMinPoolSize();
    maxPoolSize = Math.max(config.getConnectionMaxPoolSize(), 1);
    queueSize = config.getConnectionQueueSize();
    keepAliveTime = config.getConnectionKeepAliveTime();
  }
}
