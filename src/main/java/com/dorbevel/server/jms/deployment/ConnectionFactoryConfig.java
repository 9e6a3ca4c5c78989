/*
 * Base for connection-factory settings read from the attributes of one XML element: host, port,
 * credentials, location and cmt-location. The transactional flag comes from the caller, and each
 * subclass decides how writeXML prints the element back out.
 */
package com.dorbevel.server.jms.deployment;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public abstract class ConnectionFactoryConfig implements XMLizable
{
  protected String location;
  protected String cmtLocation;

  protected String host;
  /**
   * -1 marks an unset port; it stays -1 when the attribute is absent or is not an integer.
   */
  protected int port = -1;

  protected String username;
  protected String password;

  protected int protocol;

  protected boolean transactional;

  public String getHost()
  {
    return host;
  }

  public int getPort()
  {
    // With a host set, a port below 1 falls back to 9127, so host "a" with port -1 yields 9127;
    // without a host the raw value, possibly -1, is returned.
    if (host != null)
    {
      return port < 1 ? 9127 : port;
    }
    else
    {
      return port;
    }
  }

  public void setPort(int port)
  {
    this.port = port;
  }

  public String getUsername()
  {
    return username;
  }

  public String getPassword()
  {
    return password;
  }

  public String getLocation()
  {
    return location;
  }

  public String getCMTLocation()
  {
    return cmtLocation;
  }

  public boolean isTransactional()
  {
    return transactional;
  }

  public ConnectionFactoryConfig(Node node, boolean isTransactional)
  {
    transactional = isTransactional;
    host = XMLUtils.getNodeAttribute(node, "host");

    String portString = XMLUtils.getNodeAttribute(node, "port");
    if (portString != null)
    {
      try
      {
        port = Integer.parseInt(portString);
      }
      catch (java.lang.NumberFormatException nfe)
      {
        // keep the default port
      }
    }

    username = XMLUtils.getNodeAttribute(node, "username");

    password = XMLUtils.getNodeAttribute(node, "password");

    location = XMLUtils.getNodeAttribute(node, "location");

    cmtLocation = XMLUtils.getNodeAttribute(node, "cmt-location");
  }

  public abstract void writeXML(PrintWriter p, String indention)
      throws IOException;
}
