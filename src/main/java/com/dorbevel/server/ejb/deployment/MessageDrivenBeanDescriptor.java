/*
 * Reads a message-driven bean from its ejb-jar.xml element in the constructor, takes deployment
 * settings from the orion element through parseOrionXML and parseOrionAttribute, and writes both
 * elements back with writeXML and writeOrionXML. Subtags and attributes not handled here go to the
 * BeanDescriptor parsers. writeOrionXML writes a setting only when it differs from its field
 * initializer, so each default appears twice and both copies must change together.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.xml.XMLUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.jms.Session;

import org.w3c.dom.Node;

/**
 * Descriptor of a message-driven bean: the message-driven element of ejb-jar.xml and the
 * message-driven-deployment of orion-ejb-jar.xml, whose attributes besides those of every bean
 * are destination-location, connection-factory-location, subscription-name, listener-threads,
 * transaction-timeout (s) and cache-timeout (s).
 */
public class MessageDrivenBeanDescriptor
  extends BeanDescriptor
{
  private String messageSelector;
  /**
   * Stays AUTO_ACKNOWLEDGE unless an acknowledge-mode text starts with "dups", ignoring case.
   */
  private int acknowledgeMode = Session.AUTO_ACKNOWLEDGE;
  private String destinationType;
  private boolean durable;

  private String destinationLocation;
  private String connectionFactoryLocation;
  private String subscriptionName;
  private int listenerThreads = 1;
  /**
   * 86400 seconds, one day; writeOrionXML compares against the same expression to decide whether
   * to write the attribute.
   */
  private int transactionTimeout = 60 * 60 * 24;
  /**
   * A cache-timeout of "never" is stored as 0, and a 0 is written back as "0", not "never".
   */
  private int cacheTimeout = 120;

  public MessageDrivenBeanDescriptor(EJBPackage jar, Node node)
    throws InstantiationException
  {
    super(jar);
    beanType = "message-driven";

    for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      String name = child.getNodeName();

      if(XMLUtils.isCommentOrID(name))
        continue;

      // The text is read for every child, though the message-driven-destination branch reads its
      // subnodes instead.
      String text = XMLUtils.getStringValue(child);

      if(name.equals("transaction-type"))
        setTransactionType(text);
      else if(name.equals("message-selector"))
        messageSelector = text;
      else if(name.equals("acknowledge-mode"))
        acknowledgeMode = text.toLowerCase().startsWith("dups") ? Session.DUPS_OK_ACKNOWLEDGE : Session.AUTO_ACKNOWLEDGE;
      else if(name.equals("message-driven-destination"))
      {
        destinationType = XMLUtils.getSubnodeValue(child, "destination-type");
        // Calling equalsIgnoreCase on the literal gives false, not an exception, when the subnode
        // value is null; only "Durable" in any case sets durable.
        durable = "Durable".equalsIgnoreCase(XMLUtils.getSubnodeValue(child, "subscription-durability"));
      }
      else if(!super.parseAssemblyNode(child))
        throw new InvalidEJBAssemblyException("Unknown message-driven subtag: " + name, "22.5");
    }

    // Checked after all subtags, so ejb-name may appear anywhere among them.
    if(getName() == null)
      throw new InvalidEJBAssemblyException("message-driven tag with missing ejb-name subtag", "22.5");
  }

  public String getDestinationLocation()
  {
    return destinationLocation;
  }

  /**
   * javax.jms.Queue, javax.jms.Topic, or null when not declared.
   */
  public String getDestinationType()
  {
    return destinationType;
  }

  public String getConnectionFactoryLocation()
  {
    return connectionFactoryLocation;
  }

  public String getMessageSelector()
  {
    return messageSelector;
  }

  public int getAcknowledgeMode()
  {
    return acknowledgeMode;
  }

  public boolean isDurable()
  {
    return durable;
  }

  public String getSubscriptionName()
  {
    return subscriptionName;
  }

  public int getLsnrThreads()
  {
    return listenerThreads;
  }

  public int getTxnTimeout()
  {
    return transactionTimeout;
  }

  public int getCacheTimeout()
  {
    return cacheTimeout;
  }

  protected void parseOrionAttribute(String key, String value)
    throws InstantiationException
  {
    // For example, cache-timeout="never" gives 0 and cache-timeout="300" gives 300; keys not
    // matched here go to the superclass.
    if(key.equals("destination-location"))
      destinationLocation = value;
    else if(key.equals("connection-factory-location"))
      connectionFactoryLocation = value;
    else if(key.equals("subscription-name"))
      subscriptionName = value;
    else if(key.equals("listener-threads"))
      listenerThreads = XMLUtils.parseInt(key, value);
    else if(key.equals("transaction-timeout"))
      transactionTimeout = XMLUtils.parseInt(key, value);
    else if(key.equals("cache-timeout"))
      cacheTimeout = value.equalsIgnoreCase("never") ? 0 : XMLUtils.parseInt(key, value);
    else
      super.parseOrionAttribute(key, value);
  }

  public void parseOrionXML(Node node)
    throws InstantiationException
  {
    // Superclass parsing runs first, then each child element, and addDMSAttrs only after both have
    // succeeded.
    super.parseOrionXML(node);

    for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      // Any child that is not a comment or ID must be accepted by parseOrionNode, or parsing
      // fails.
      if(!XMLUtils.isCommentOrID(child.getNodeName()) && !parseOrionNode(child))
        throw new InstantiationException("Unknown message-driven-deployment tag: " + child.getNodeName());
    }

    addDMSAttrs();
  }

  public void writeOrionXML(PrintWriter out, String indention)
    throws IOException
  {
    // Settings equal to their defaults are left out, so listener-threads 1 writes nothing while 4
    // writes listener-threads="4".
    StringBuffer attributes = getMainOrionAttributes();

    if(destinationLocation != null)
      attributes.append(" destination-location=\"" + XMLUtils.encode(destinationLocation) + "\"");
    if(connectionFactoryLocation != null)
      attributes.append(" connection-factory-location=\"" + XMLUtils.encode(connectionFactoryLocation) + "\"");
    if(subscriptionName != null)
      attributes.append(" subscription-name=\"" + XMLUtils.encode(subscriptionName) + "\"");
    if(listenerThreads != 1)
      attributes.append(" listener-threads=\"" + listenerThreads + "\"");
    if(transactionTimeout != 60 * 60 * 24)
      attributes.append(" transaction-timeout=\"" + transactionTimeout + "\"");
    if(cacheTimeout != 120)
      attributes.append(" cache-timeout=\"" + cacheTimeout + "\"");

    out.println(indention + "<message-driven-deployment" + attributes + ">");
    super.writeOrionXML(out, indention);
    out.println(indention + "</message-driven-deployment>");
  }

  public void writeXML(PrintWriter out, String indention)
    throws IOException
  {
    String inner = indention + "\t";

    out.println(indention + "<message-driven>");
    super.writeXML(out, indention);
    // A transactionType of 1 is written as Bean; any other value is written as Container.
    out.println(inner + "<transaction-type>" + (transactionType == 1 ? "Bean" : "Container") + "</transaction-type>");
    if(messageSelector != null)
      out.println(inner + "<message-selector>" + XMLUtils.encode(messageSelector) + "</message-selector>");
    // The acknowledge mode is written only for bean-managed transactions, so a mode parsed for a
    // container-managed bean is not written back.
    if(transactionType == 1)
      out.println(inner + "<acknowledge-mode>" + (acknowledgeMode == Session.DUPS_OK_ACKNOWLEDGE ? "Dups-ok-acknowledge" : "Auto-acknowledge") + "</acknowledge-mode>");
    if(destinationType != null)
    {
      out.println(inner + "<message-driven-destination>");
      out.println(inner + "\t<destination-type>" + XMLUtils.encode(destinationType) + "</destination-type>");
      // Durability is written only for a topic destination; for a queue the durable flag is
      // dropped.
      if(destinationType.equals("javax.jms.Topic"))
        out.println(inner + "\t<subscription-durability>" + (durable ? "Durable" : "NonDurable") + "</subscription-durability>");
      out.println(inner + "</message-driven-destination>");
    }
    // Environment entries, EJB references, security identity, resource references and resource
    // environment references follow in this order, after the destination.
    XMLUtils.writeAll(getEnvironmentEntries(), out, inner);
    XMLUtils.writeAll(getEJBReferences(), out, inner);
    if(securityIdentity != null)
      securityIdentity.writeXML(out, inner);
    XMLUtils.writeAll(getResourceReferences(), out, inner);
    XMLUtils.writeAll(getResourceEnvironmentReferences(), out, inner);
    out.println(indention + "</message-driven>");
  }
}
