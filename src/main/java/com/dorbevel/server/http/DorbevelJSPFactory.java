/*
 * Creates page contexts for JSP pages and recycles them: getPageContext takes one from a shared
 * last-in-first-out pool or makes a new one, and releasePageContext clears a context and returns
 * it to the pool. The pool is guarded by its own lock, so both calls may run on any request
 * thread.
 */
package com.dorbevel.server.http;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

/**
 * The default JspFactory of the server: hands out DorbevelPageContexts, reusing released ones
 * (with their writers) before creating new ones.
 */
public class DorbevelJSPFactory extends JspFactory
{
  private static final JspEngineInfo ENGINE_INFO = new JspEngineInfo()
  {
    public String getSpecificationVersion()
    {
      return "1.2";
    }
  };

  private final ArrayList pool = new ArrayList();

  public PageContext getPageContext(Servlet servlet, ServletRequest request, ServletResponse response,
                                    String errorPageURL, boolean needsSession, int bufferSize, boolean autoFlush)
  {
    DorbevelPageContext context;
    synchronized (pool)
    {
      // Taking the most recently released context removes from the end, so no elements shift.
      context = pool.isEmpty() ? new DorbevelPageContext() : (DorbevelPageContext) pool.remove(pool.size() - 1);
    }
    try
    {
      context.initialize(servlet, request, response, errorPageURL, needsSession, bufferSize, autoFlush);
    }
    catch (IOException e)
    {
      // JspFactory's signature allows no checked exception here, so a failed initialization
      // becomes an unchecked one.
      throw new IllegalStateException("Unable to initialize the page context: " + e.getMessage());
    }
    return context;
  }

  public void releasePageContext(PageContext context)
  {
    if (!(context instanceof DorbevelPageContext))
      return;
    // Released before it re-enters the pool, so no thread can take it while it still holds the
    // last page's state.
    context.release();
    synchronized (pool)
    {
      pool.add(context);
    }
  }

  public JspEngineInfo getEngineInfo()
  {
    return ENGINE_INFO;
  }
}
