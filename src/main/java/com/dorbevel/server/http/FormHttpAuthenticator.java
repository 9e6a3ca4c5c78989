package com.dorbevel.server.http;

import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.net.PasswordAuthentication;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.RequestDispatcher;

/**
 * FORM login: a refused request is remembered in the session (path, parameters, method; status
 * bit 1) and the login page is shown; its form posts j_username and j_password to
 * j_security_check, where the request handler checks them and replays the remembered request.
 * A replay still refused after a posted login (status bit 2) shows the error page.
 */
public class FormHttpAuthenticator extends HttpAuthenticator
{
  private String loginPage;
  private String errorPage;

  public FormHttpAuthenticator(HttpApplication application, String realm, String loginPage, String errorPage)
  {
    super(application, realm);
    this.loginPage = loginPage;
    this.errorPage = errorPage == null ? loginPage : errorPage;
  }

  public String getAuthType()
  {
    return "FORM";
  }

  public static PasswordAuthentication getDefaultAuthentication(DorbevelHttpServletRequest request)
  {
    String name = request.getParameter("j_username");
    String password = request.getParameter("j_password");

    if (name == null)
      return null;
    return new PasswordAuthentication(name, password == null ? new char[0] : password.toCharArray());
  }

  public void reject(DorbevelHttpServletRequest request, DorbevelHttpServletResponse response)
    throws IOException
  {
    if (isAuthenticated(request))
    {
      dispatchInstead(new ErrorDispatcher(403, null, null));
      return;
    }

    DorbevelHttpSession session = (DorbevelHttpSession) request.getSession(true);
    boolean failed = (session.status & 2) != 0;
    Map parameters = request.getParameterMap();

    session.loginPath = new ByteString(request.requestURI.getBytes());
    session.loginParameters = parameters == null ? null : new HashMap(parameters);
    session.loginMethod = request.method;
    session.status = (session.status | 1) & ~2;

    RequestDispatcher page = application.getRequestDispatcher(failed ? errorPage : loginPage);
    dispatchInstead(page == null ? new ErrorDispatcher(401, null, null) : page);
  }
}
