/*
 * Passes each tunneled NetworkConnection to the server's RMIServer. init finds that RMIServer
 * through the Application stored as a servlet context attribute, so init must run before connect.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.net.NetworkConnection;
import com.dorbevel.server.Application;
import com.dorbevel.server.http.HttpTunnelProxyServlet;

import java.io.IOException;

import javax.naming.NamingException;
import javax.servlet.ServletContext;

public class RMIHttpTunnelProxyServlet extends HttpTunnelProxyServlet
{
  private RMIServer server;

  public void init()
  {
    ServletContext servletContext=getServletContext();

    Application application=(Application)servletContext.getAttribute("orion.application");
    server=application.getServer().getRMIServer();
  }

  protected void connect(NetworkConnection connection) throws IOException
  {
    try
    {
      server.connect(connection,true,false);
    }
    catch (NamingException e)
    {
      // connect may throw only IOException, so the NamingException is wrapped, with the original
      // kept as the cause.
      throw (IOException)new IOException(e.getMessage()).initCause(e);
    }
  }
}
