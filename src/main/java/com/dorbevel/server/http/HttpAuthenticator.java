package com.dorbevel.server.http;

import com.dorbevel.server.ApplicationServerThread;

import java.io.IOException;
import java.net.PasswordAuthentication;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * How a web application learns who the caller is (web.xml login-config) and how it refuses a
 * protected resource. reject makes the request handler dispatch the refusal instead of the
 * resource it had resolved.
 */
public abstract class HttpAuthenticator
{
  protected HttpApplication application;
  protected String realm;

  protected HttpAuthenticator(HttpApplication application, String realm)
  {
    this.application = application;
    this.realm = realm;
  }

  /**
   * BASIC, FORM or CLIENT_CERT, as web.xml names it.
   */
  public abstract String getAuthType();

  /**
   * The name and password the request itself carries, or null.
   */
  public PasswordAuthentication getAuthentication(DorbevelHttpServletRequest request)
  {
    return null;
  }

  public abstract void reject(DorbevelHttpServletRequest request, DorbevelHttpServletResponse response)
    throws IOException, ServletException;

  /**
   * A caller that did log in but lacks a role gets 403 rather than a new login.
   */
  protected static boolean isAuthenticated(DorbevelHttpServletRequest request)
  {
    return request.getUserPrincipal() != null;
  }

  protected static void dispatchInstead(RequestDispatcher dispatcher)
  {
    Thread thread = Thread.currentThread();

    if (thread instanceof ApplicationServerThread && ((ApplicationServerThread) thread).httpHandler != null)
      ((ApplicationServerThread) thread).httpHandler.currentDispatcher = dispatcher;
  }

  /**
   * Answers with an error status, and a header when one is given.
   */
  static class ErrorDispatcher implements RequestDispatcher
  {
    private int status;
    private String header;
    private String value;

    ErrorDispatcher(int status, String header, String value)
    {
      this.status = status;
      this.header = header;
      this.value = value;
    }

    public void forward(ServletRequest request, ServletResponse response)
      throws IOException
    {
      if (header != null)
        ((HttpServletResponse) response).setHeader(header, value);
      ((HttpServletResponse) response).sendError(status);
    }

    public void include(ServletRequest request, ServletResponse response)
      throws IOException
    {
      forward(request, response);
    }
  }
}
