/*
 * Topic variant of ConnectionFactoryConfig that also carries a numeric id, taken from the element
 * or chosen at random.
 */
package com.dorbevel.server.jms.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import org.w3c.dom.Node;

public class TopicConnectionFactoryConfig extends ConnectionFactoryConfig
{
  private long id;

  public TopicConnectionFactoryConfig(Node node, boolean isTransactional) throws
      InstantiationException
  {
    super(node, isTransactional);

    String idString = XMLUtils.getNodeAttribute(node, "id");
    // A non-numeric id aborts construction with InstantiationException, whereas a bad port in the
    // base class leaves the port unset.
    if (idString != null)
    {
      try
      {
        this.id = Long.parseLong(idString);
      }
      catch (NumberFormatException sop)
      {
        throw new InstantiationException(
            "Illegal 'id' attribute value in topic-connection-factory tag (must be numerical): " +
            idString);
      }
    }
    else
    {
      // Without an id attribute a random value from 0 to Integer.MAX_VALUE - 1 is chosen;
      // Math.random() of 0.5 gives 1073741823. The int cast truncates the fraction, so the value
      // is never negative.
      this.id = (int) (Math.random() * Integer.MAX_VALUE);
    }
  }

  public void writeXML(PrintWriter p, String indent) throws IOException
  {
    // Writes the same attributes as the queue variant, using the topic tag names and the raw port
    // field.
    p.print(indent + '<' +
            (transactional ? "xa-topic-connection-factory" : "topic-connection-factory"));
    if (host != null)
    {
      p.print(" host=\"" + XMLUtils.encode(host) + '"');
    }
    if (location != null)
      p.print(" location=\"" + XMLUtils.encode(location) + '"');
    p.print(" port=\"" + port + '"');
    if (cmtLocation != null)
    {
      p.print(" cmt-location=\"" + XMLUtils.encode(cmtLocation) + '"');
    }
    p.println(" />");
  }

  public long getId()
  {
    return id;
  }
}
