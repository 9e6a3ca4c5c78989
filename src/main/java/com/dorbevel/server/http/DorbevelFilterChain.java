package com.dorbevel.server.http;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * One link of a filter chain: calling it runs filter with the rest of the chain, and past the last
 * link the resource itself (ResourceFilterChain). Links are recycled through the request.
 */
public class DorbevelFilterChain implements FilterChain
{
  public Filter filter;
  public DorbevelFilterChain next;

  public void doFilter(ServletRequest request, ServletResponse response)
    throws IOException, ServletException
  {
    if (filter == null)
      ResourceFilterChain.INSTANCE.doFilter(request, response);
    else
      filter.doFilter(request, response, next == null ? (FilterChain) ResourceFilterChain.INSTANCE : next);
  }
}
