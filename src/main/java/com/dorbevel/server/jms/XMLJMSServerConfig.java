/*
 * Reads and writes the JMS server's configuration document, whose root must be jms-server. Each
 * queue or topic connection factory element, plain or with the xa- prefix, becomes a factory
 * config, each queue or topic element becomes a {name, location} pair, and any other element goes
 * to the superclass parser. After the document is read, the "jms" system property can replace the
 * port. writeConfig rebuilds the document: it leaves out host when it equals the parent config's
 * address, and port when it is the default.
 */
package com.dorbevel.server.jms;

import com.dorbevel.net.NetUtils;
import com.dorbevel.server.XMLApplicationServerConfig;
import com.dorbevel.server.XMLServerConfig;
import com.dorbevel.server.jms.deployment.QueueConnectionFactoryConfig;
import com.dorbevel.server.jms.deployment.TopicConnectionFactoryConfig;
import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Node;

/**
 * jms.xml:
 * <pre>
 * &lt;jms-server [host="..."] [port="9127"]&gt;
 *   &lt;queue-connection-factory location="jms/QueueConnectionFactory" [host port username password cmt-location] /&gt;
 *   &lt;topic-connection-factory location="jms/TopicConnectionFactory" [... id] /&gt;
 *   (and xa-queue-connection-factory, xa-topic-connection-factory)
 *   &lt;queue name="demoQueue" location="jms/demoQueue" /&gt;
 *   &lt;topic name="demoTopic" location="jms/demoTopic" /&gt;
 *   &lt;log&gt;...&lt;/log&gt;
 * &lt;/jms-server&gt;
 * </pre>
 * The system property "jms" overrides the port (per OC4J instance).
 */
public class XMLJMSServerConfig
  extends XMLServerConfig
  implements JMSServerConfig
{
  /**
   * Each entry is a String[] of {name, location}, kept in document order; topics are held the same
   * way.
   */
  protected List queues;
  protected List topics;
  /**
   * Holds QueueConnectionFactoryConfig objects, which writeConfig writes back through
   * XMLUtils.writeAll.
   */
  protected List queueFactories;
  protected List topicFactories;

  public XMLJMSServerConfig(XMLApplicationServerConfig parent)
  {
    super(parent, parent.getUserManager());
    // Creates the four lists, so the getters return lists even before any document is parsed.
    reset();
  }

  public void verifyDocumentType(String documentType)
    throws InstantiationException
  {
    if (!documentType.equals("jms-server"))
      throw new InstantiationException("jms-server document type expected");
  }

  /**
   * Replaces the lists instead of clearing them, so a list a getter handed out earlier keeps its
   * old contents.
   */
  protected void reset()
  {
    super.reset();
    queues = new ArrayList();
    topics = new ArrayList();
    queueFactories = new ArrayList();
    topicFactories = new ArrayList();
  }

  public void init(URL url)
    throws InstantiationException, IOException
  {
    super.init(url);
    // Read after super.init, so it replaces whatever port the parsing set. A value that is not an
    // integer makes init throw NumberFormatException.
    String jmsPort = System.getProperty("jms");
    if (jmsPort != null)
      port = Integer.parseInt(jmsPort);
  }

  protected void parseDeploymentMainNode(Node node)
    throws InstantiationException
  {
    String name = node.getNodeName();
    // The xa- prefix only sets the factory's XA flag; both forms of the element go into the same
    // list.
    if (name.equals("queue-connection-factory") || name.equals("xa-queue-connection-factory"))
      queueFactories.add(new QueueConnectionFactoryConfig(node, name.startsWith("xa-")));
    else if (name.equals("topic-connection-factory") || name.equals("xa-topic-connection-factory"))
      topicFactories.add(new TopicConnectionFactoryConfig(node, name.startsWith("xa-")));
    else if (name.equals("queue") || name.equals("topic"))
    {
      String[] destination = { XMLUtils.getNodeAttribute(node, "name"), XMLUtils.getNodeAttribute(node, "location") };
      // One missing attribute rejects the whole document; an empty attribute value is still
      // accepted.
      if (destination[0] == null || destination[1] == null)
        throw new InstantiationException("<" + name + "> needs the attributes name and location");
      (name.equals("queue") ? queues : topics).add(destination);
    }
    else
      super.parseDeploymentMainNode(node);
  }

  protected int getDefaultPort()
  {
    // writeConfig compares against this value to decide whether the port attribute is written.
    return 9127;
  }

  public List getQueues()
  {
    return queues;
  }

  public List getTopics()
  {
    return topics;
  }

  public List getQueueConnectionFactories()
  {
    return queueFactories;
  }

  public List getTopicConnectionFactories()
  {
    return topicFactories;
  }

  public void writeConfig(PrintWriter out)
    throws IOException
  {
    out.println("<?xml version=\"1.0\"?>");
    out.print("<jms-server");
    InetAddress address = getAddress();
    // The host is written when there is no XMLServerConfig parent or the address differs from the
    // parent's; the all-interfaces address is written as [ALL].
    if (!(parent instanceof XMLServerConfig) || !address.equals(((XMLServerConfig) parent).getAddress()))
      out.print(" host=\"" + (address.equals(NetUtils.ZERO_ADDRESS) ? "[ALL]" : address.getHostAddress()) + "\"");
    if (getPort() != getDefaultPort())
      out.print(" port=\"" + getPort() + "\"");
    out.println(">");
    XMLUtils.writeAll(queueFactories, out, "\t");
    XMLUtils.writeAll(topicFactories, out, "\t");
    // Pass 0 writes the queues and pass 1 the topics, so queues always come before topics.
    for (int kind = 0; kind < 2; kind++)
    {
      for (Iterator i = (kind == 0 ? queues : topics).iterator(); i.hasNext(); )
      {
        String[] destination = (String[]) i.next();
        out.println("\t<" + (kind == 0 ? "queue" : "topic") + " name=\"" + XMLUtils.encode(destination[0])
                    + "\" location=\"" + XMLUtils.encode(destination[1]) + "\" />");
      }
    }
    // The superclass's own elements follow the destinations.
    writeElements(out, "\t");
    out.println("</jms-server>");
  }
}
