package com.dorbevel.server.http;

import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Wraps the dispatcher of a path that carried a query string ("x.jsp?a=b"): during the include or
 * forward the query's parameters come first, ahead of the request's own of the same name.
 */
class GetParametersRequestDispatcher implements RequestDispatcher
{
  private RequestDispatcher dispatcher;
  private ByteString queryString;
  private HttpApplication application;

  GetParametersRequestDispatcher(RequestDispatcher dispatcher, ByteString queryString, HttpApplication application)
  {
    this.dispatcher = dispatcher;
    this.queryString = queryString;
    this.application = application;
  }

  /**
   * Puts the values of include in front of those of target under the same names. A null target
   * is left alone.
   */
  public static void augment(Map target, Map include)
  {
    if (target == null || include == null)
      return;

    for (Iterator i = include.entrySet().iterator(); i.hasNext();)
    {
      Map.Entry entry = (Map.Entry) i.next();
      Object old = target.get(entry.getKey());

      target.put(entry.getKey(), entry.getValue());
      if (old != null)
        HttpQueryParser.addQueryParameters(target, Collections.singletonMap(entry.getKey(), old));
    }
  }

  public void include(ServletRequest request, ServletResponse response)
    throws ServletException, IOException
  {
    dispatch(request, response, true);
  }

  public void forward(ServletRequest request, ServletResponse response)
    throws ServletException, IOException
  {
    dispatch(request, response, false);
  }

  private void dispatch(ServletRequest request, ServletResponse response, boolean include)
    throws ServletException, IOException
  {
    DorbevelHttpServletRequest req = request instanceof DorbevelHttpServletRequest
      ? (DorbevelHttpServletRequest) request
      : ((ApplicationServerThread) Thread.currentThread()).httpHandler.request;

    Map oldIncludeParameters = req.includeParameters;
    ByteString oldQueryString = req.queryString;

    req.getParameterMap();
    Map oldParameters = req.parameters;
    Map parameters = req.parameters == null ? new HashMap() : new HashMap(req.parameters);
    Map queryParameters = application.getQueryParser().parseQueryString(queryString.data, queryString.offset, queryString.offset + queryString.length, req.getInternalCharacterEncoding());

    augment(parameters, queryParameters);
    req.parameters = parameters;
    req.immutableParameters = null;
    req.includeParameters = queryParameters;
    req.queryString = queryString;

    try
    {
      if (include)
        dispatcher.include(request, response);
      else
        dispatcher.forward(request, response);
    }
    finally
    {
      // A forward keeps the new parameters and query string for the rest of the request.
      if (include)
      {
        req.parameters = oldParameters;
        req.queryString = oldQueryString;
      }
      req.immutableParameters = null;
      req.includeParameters = oldIncludeParameters;
    }
  }
}
