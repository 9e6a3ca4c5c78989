package com.dorbevel.server.http;

/**
 * CLIENT-CERT authentication: the caller is the user of the SSL client certificate, which the
 * request looks up itself; without a fitting certificate there is nothing to ask for, so 403.
 */
public class ClientCertHttpAuthenticator extends HttpAuthenticator
{
  public ClientCertHttpAuthenticator(HttpApplication application, String realm)
  {
    super(application, realm);
  }

  public String getAuthType()
  {
    return "CLIENT_CERT";
  }

  public void reject(DorbevelHttpServletRequest request, DorbevelHttpServletResponse response)
  {
    dispatchInstead(new ErrorDispatcher(403, null, null));
  }
}
