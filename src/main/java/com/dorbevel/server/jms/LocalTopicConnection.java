/*
 * Delivers topic messages inside this VM: the connection registers itself with the JMSServer when
 * built and unregisters on close, and the server calls deliver with the messages of every topic.
 * Only a started connection that has registered interest in the topic passes a message on to its
 * sessions.
 */
package com.dorbevel.server.jms;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.XATopicConnection;
import javax.jms.XATopicSession;

/**
 * A topic connection to the JMS server of this VM, which pushes it the messages of all topics.
 */
public class LocalTopicConnection
  extends DorbevelTopicConnection
  implements XATopicConnection
{
  protected JMSServer server;
  /**
   * Topic names from registerTopicInterest; deliver drops messages of any topic not in this set.
   */
  protected Set interests = Collections.synchronizedSet(new HashSet());

  public LocalTopicConnection(JMSServer server)
  {
    super(null, -1);
    this.server = server;
    clientID = server.getNextID();
    alive = true;
    server.addTopicConnection(this);
  }

  public XATopicSession createXATopicSession()
    throws JMSException
  {
    return (XATopicSession) addSession(new DorbevelXATopicSession(this));
  }

  protected void send(String topicName, DorbevelMessage message)
    throws JMSException
  {
    // Sending hands the message straight to the server's topic handling, with null as the first
    // argument.
    server.handleTopicMessage(null, topicName, message);
  }

  protected void registerTopicInterest(String topicName)
  {
    interests.add(topicName);
  }

  protected void deliver(String topicName, DorbevelMessage message)
  {
    if (started && interests.contains(topicName))
      notifySessions(topicName, message);
  }

  protected synchronized DorbevelQueueConnection getDurableConnection()
  {
    // Created on first use and then reused; the method is synchronized, so callers racing here
    // share one queue connection.
    if (durableConnection == null)
      durableConnection = new LocalQueueConnection(server);
    return durableConnection;
  }

  public void close()
    throws JMSException
  {
    server.removeTopicConnection(this);
    super.close();
  }
}
