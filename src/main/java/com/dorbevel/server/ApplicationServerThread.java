package com.dorbevel.server;

import com.dorbevel.server.http.HttpRequestHandler;
import com.dorbevel.server.http.ServletInstanceInfo;
import com.dorbevel.util.ThreadPool;
import com.dorbevel.util.ThreadPoolThread;

/**
 * A thread of the server: it carries its ThreadState and, while it serves a web request, the
 * request's handler and the servlet being run. After each task the thread's state, name and
 * context class loader are put back, so the next task starts clean.
 */
public class ApplicationServerThread
  extends ThreadPoolThread
{
  public ThreadState state;
  public HttpRequestHandler httpHandler;
  /**
   * A handler kept by this thread for reuse; it is not returned to the listener's free list.
   */
  public HttpRequestHandler httpHandlerCache;
  public ServletInstanceInfo servletInfo;

  public ApplicationServerThread(ThreadPool pool, Runnable task, String name)
  {
    this(pool, task, name, null);
  }

  public ApplicationServerThread(ThreadPool pool, Runnable task, String name, ThreadGroup group)
  {
    super(pool, task, name, group);
    state = new ThreadState(this);
  }

  protected void runTask(Runnable task)
  {
    String name = getName();
    ClassLoader loader = getContextClassLoader();

    try
    {
      super.runTask(task);
    }
    finally
    {
      state.reset(null);
      httpHandler = null;
      servletInfo = null;
      setName(name);
      setContextClassLoader(loader);
    }
  }
}
