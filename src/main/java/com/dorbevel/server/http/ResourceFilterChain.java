/*
 * Ends a filter chain by dispatching to the target that the request object recorded before the
 * filters ran: its servlet if one is set, otherwise its file. One shared stateless instance serves
 * every chain.
 */
package com.dorbevel.server.http;

import com.dorbevel.server.ApplicationServerThread;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * The end of every filter chain: runs the servlet or serves the file the request published before
 * the filters ran.
 */
public class ResourceFilterChain implements FilterChain
{
  public static final ResourceFilterChain INSTANCE = new ResourceFilterChain();

  private ResourceFilterChain()
  {
  }

  public void doFilter(ServletRequest request, ServletResponse response)
    throws IOException, ServletException
  {
    // A filter may pass on a wrapped request. In that case the server's own request is taken from
    // the current handler thread, which must then be an ApplicationServerThread.
    DorbevelHttpServletRequest req = request instanceof DorbevelHttpServletRequest
      ? (DorbevelHttpServletRequest) request
      : ((ApplicationServerThread) Thread.currentThread()).httpHandler.request;

    if (req.currentPostFilterServlet != null)
      req.currentPostFilterServlet.service(request, response);
    else if (req.currentPostFilterFile != null)
      req.currentPostFilterFile.serve(request, response, req.currentFilePostFilterInclude);
  }
}
