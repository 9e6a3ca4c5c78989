/*
 * Queue variant of ConnectionFactoryConfig; it only adds the XML output for the element.
 */
package com.dorbevel.server.jms.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public class QueueConnectionFactoryConfig extends ConnectionFactoryConfig
{

  public QueueConnectionFactoryConfig(Node node, boolean isTransactional)
  {
    super(node, isTransactional);
  }

  public void writeXML(PrintWriter p, String indent) throws IOException
  {
    // The tag is xa-queue-connection-factory when transactional, else queue-connection-factory;
    // host, location, port and cmt-location are written, and each optional attribute is skipped
    // when null.
    p.print(indent + '<' +
            (transactional ? "xa-queue-connection-factory" : "queue-connection-factory"));
    if (host != null)
    {
      p.print(" host=\"" + XMLUtils.encode(host) + '"');
    }
    if (location != null)
      p.print(" location=\"" + XMLUtils.encode(location) + '"');
    // Prints the raw field rather than getPort(), so an unset port appears as port="-1".
    p.print(" port=\"" + port + '"');
    if (cmtLocation != null)
    {
      p.print(" cmt-location=\"" + XMLUtils.encode(cmtLocation) + '"');
    }
    p.println(" />");
  }
}
