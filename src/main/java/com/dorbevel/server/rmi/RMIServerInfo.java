/*
 * Reads one peer server from the attributes of a DOM element and writes it back as the same kind
 * of element; writeXML always writes host and port, but writes username and password only when the
 * element had them, so absent attributes stay absent after a round trip.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.xml.XMLUtils;
import com.dorbevel.xml.XMLizable;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

/**
 * Another RMI server, a &lt;server host="..." port="..." username="..." password="..."/&gt;
 * element of rmi.xml.
 */
public class RMIServerInfo
  implements XMLizable
{
  private String host;
  /**
   * Kept when the element has no port attribute.
   */
  private int port = 23791;
  private String username;
  private String password;

  public RMIServerInfo(Node node)
    throws InstantiationException
  {
    host = XMLUtils.getNodeAttribute(node, "host");
    // Host is the only required attribute; without it construction fails.
    if (host == null)
      throw new InstantiationException("<server> tag is missing the host attribute");

    if (XMLUtils.getNodeAttribute(node, "port") != null)
      port = XMLUtils.parseInt("port", XMLUtils.getNodeAttribute(node, "port"));

    username = XMLUtils.getNodeAttribute(node, "username");
    password = XMLUtils.getNodeAttribute(node, "password");
  }

  public String getHost()
  {
    return host;
  }

  public int getPort()
  {
    return port;
  }

  public void writeXML(PrintWriter out, String indention)
    throws IOException
  {
    out.print(indention + "<server host=\"" + XMLUtils.encode(host) + "\" port=\"" + port + "\"");

    if (username != null)
      out.print(" username=\"" + XMLUtils.encode(username) + "\"");

    if (password != null)
      out.print(" password=\"" + XMLUtils.encode(password) + "\"");

    out.println(" />");
  }
}
