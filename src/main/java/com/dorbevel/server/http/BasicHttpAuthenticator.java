/*
 * Turns the Authorization header into a name and password, and answers a refused request with 403
 * or with a 401 Basic challenge for the realm.
 */
package com.dorbevel.server.http;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.PasswordAuthentication;
import java.util.Base64;

/**
 * HTTP Basic authentication: the name and password come in the Authorization header, and a
 * refusal asks the browser for them with 401.
 */
public class BasicHttpAuthenticator extends HttpAuthenticator
{
  public BasicHttpAuthenticator(HttpApplication application, String realm)
  {
    super(application, realm);
  }

  public String getAuthType()
  {
    return "BASIC";
  }

  public PasswordAuthentication getAuthentication(DorbevelHttpServletRequest request)
  {
    String header = request.getHeader(DorbevelHttpServletRequest.AUTHORIZATION_HEADER);

    // The scheme word is matched without regard to case; any other scheme, or no header, means no
    // credentials.
    if (header == null || !header.regionMatches(true, 0, "Basic ", 0, 6))
      return null;

    try
    {
      String credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), "ISO-8859-1");
      int colon = credentials.indexOf(':');

      // The split is at the first colon only, so "a:b:c" gives name "a" and password "b:c";
      // without a colon there are no credentials.
      if (colon < 0)
        return null;
      return new PasswordAuthentication(credentials.substring(0, colon), credentials.substring(colon + 1).toCharArray());
    }
    catch (IllegalArgumentException e)
    {
      // Base64 text that does not decode ends up here, so bad input gives null rather than an
      // exception.
      return null;
    }
    catch (UnsupportedEncodingException e)
    {
      return null;
    }
  }

  public void reject(DorbevelHttpServletRequest request, DorbevelHttpServletResponse response)
    throws IOException
  {
    // A caller who is already authenticated gets 403, since asking for credentials again would not
    // help.
    if (isAuthenticated(request))
      dispatchInstead(new ErrorDispatcher(403, null, null));
    else
      dispatchInstead(new ErrorDispatcher(401, "WWW-Authenticate", "Basic realm=\"" + realm + "\""));
  }
}
