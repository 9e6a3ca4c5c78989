package com.dorbevel.server;

import com.dorbevel.server.http.HttpRequestHandler;
import com.dorbevel.server.http.HttpServer;
import com.dorbevel.util.ThreadPool;
import com.dorbevel.util.ThreadPoolThread;

/**
 * The server's pool of ApplicationServerThreads. Its sizes come from the min, max, queue and
 * keepAlive attributes of &lt;global-thread-pool&gt; in server.xml (or their defaults), read when
 * the pool is initialized. Its threads start with the context class loader of the thread that
 * initialized the pool.
 */
public class ApplicationServerThreadPool
  extends ThreadPool
{
  protected ApplicationServer server;
  protected ClassLoader classLoader;
  /**
   * The handler of the latest web request a thread of this pool took up.
   */
  public HttpRequestHandler httpHandler;

  public ApplicationServerThreadPool(ApplicationServer server, ThreadGroup threadGroup)
  {
    this.server = server;
    setThreadGroup(threadGroup);
  }

  public synchronized void init()
  {
    if (server.getConfig() instanceof XMLApplicationServerConfig)
      configure((XMLApplicationServerConfig) server.getConfig());

    classLoader = Thread.currentThread().getContextClassLoader();
    super.init();
  }

  protected void configure(XMLApplicationServerConfig config)
  {
    minPoolSize = config.getApplicationMinPoolSize();
    maxPoolSize = Math.max(config.getApplicationMaxPoolSize(), 1);
    queueSize = config.getApplicationQueueSize();
    keepAliveTime = config.getApplicationKeepAliveTime();
  }

  protected ThreadPoolThread createThread(Runnable task)
  {
    ApplicationServerThread thread = new ApplicationServerThread(this, task, name, threadGroup);

    thread.setName(name + "-" + thread.getId_2());
    if (classLoader != null)
      thread.setContextClassLoader(classLoader);

    return thread;
  }

  public ClassLoader getClassLoader()
  {
    return classLoader;
  }

  /**
   * Runs a handler that goes on serving an HTTP connection, counting it among the server's
   * running handlers (the handler uncounts itself when it ends).
   */
  public void launchHttp(HttpServer server, HttpRequestHandler handler)
  {
    synchronized (server.handlerLock)
    {
      server.runningHandlers++;
    }

    launch(handler);
  }
}
