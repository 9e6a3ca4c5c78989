/*
 * Topic sessions create subscribers, durable subscribers, publishers and temporary topics.
 * Published messages leave through the topic connection's send, and messages arriving for a topic
 * fan out to the matching subscribers of this session.
 */
package com.dorbevel.server.jms;

import java.io.IOException;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * A topic session. A durable subscription is a queue of the JMS server that its topic feeds,
 * named DURABLE_PREFIX + topic + '#' + client id + ':' + subscription name.
 */
public class DorbevelTopicSession
  extends DorbevelSession
  implements TopicSession
{
  protected DorbevelTopicConnection topicConnection;

  public DorbevelTopicSession(DorbevelTopicConnection connection, boolean transacted, int acknowledgeMode)
  {
    super(connection, transacted, acknowledgeMode);
    topicConnection = connection;
  }

  public Topic createTopic(String name)
  {
    return new DorbevelTopic(name);
  }

  public TopicSubscriber createSubscriber(Topic topic)
    throws JMSException
  {
    return createSubscriber(topic, null, false);
  }

  public TopicSubscriber createSubscriber(Topic topic, String selector, boolean noLocal)
    throws JMSException
  {
    DorbevelTopicSubscriber subscriber = new DorbevelTopicSubscriber(this, topic, selector, noLocal);
    // The subscriber joins the consumers before the connection asks for the topic, so a message
    // that arrives as soon as the interest is registered already finds it in deliver.
    addConsumer(subscriber);
    topicConnection.registerTopicInterest(topic.getTopicName());
    return subscriber;
  }

  public TopicSubscriber createDurableSubscriber(Topic topic, String name)
    throws JMSException
  {
    return createDurableSubscriber(topic, name, null, false);
  }

  public TopicSubscriber createDurableSubscriber(Topic topic, String name, String selector, boolean noLocal)
    throws JMSException
  {
    // For example, topic "prices", client id "7" and subscription "s" give the queue name
    // "durable:prices#7:s".
    String queueName = JMSServer.DURABLE_PREFIX + topic.getTopicName() + '#' + getSubscriptionKey(name);
    DorbevelQueueConnection durable = topicConnection.getDurableConnection();
    durable.createQueue(queueName);
    // A durable subscriber is a queue receiver reading the server queue over the durable
    // connection, not a DorbevelTopicSubscriber, so deliver below passes it by.
    return (TopicSubscriber) addConsumer(new DorbevelQueueReceiver(this, durable, queueName, selector, topic));
  }

  protected String getSubscriptionKey(String name)
  {
    // Without a client id the key starts with the colon, so "s" gives ":s", and all such
    // connections share it.
    return (connection.clientIDString == null ? "" : connection.clientIDString) + ':' + name;
  }

  /**
   * Ends a durable subscription of the JMS server in this VM; the wire protocol has no command
   * for it.
   */
  public void unsubscribe(String name)
    throws JMSException
  {
    // Only a local connection holds the server object that can remove the subscription's queues.
    if (!(topicConnection instanceof LocalTopicConnection))
      throw new JMSException("Remote clients cannot end durable subscriptions: they last while the JMS server runs");
    ((LocalTopicConnection) topicConnection).server.unsubscribe(getSubscriptionKey(name));
  }

  public TopicPublisher createPublisher(Topic topic)
  {
    return new DorbevelMessageProducer(this, topic);
  }

  public TemporaryTopic createTemporaryTopic()
  {
    // The name has the form "temporary-7-3", built from the connection's client id and the
    // session's next id.
    return new DorbevelTemporaryTopic("temporary-" + connection.clientID + "-" + nextID());
  }

  protected void dispatch(Destination destination, DorbevelMessage message)
    throws JMSException
  {
    try
    {
      topicConnection.send(((Topic) destination).getTopicName(), message);
    }
    catch (IOException e)
    {
      // An IOException from the connection becomes a JMSException with the cause linked.
      throw JMSConnection.failure("Error publishing", e);
    }
  }

  /**
   * Gives each subscriber of the topic its own copy.
   */
  protected void deliver(String topicName, DorbevelMessage message)
  {
    // Delivery loops over a snapshot, so consumers added or closed while a listener runs do not
    // disturb it.
    Object[] open = consumers.toArray();
    for (int i = 0; i < open.length; i++)
    {
      // Only plain topic subscribers whose topic name matches exactly get a copy; other consumers
      // are skipped.
      if (open[i] instanceof DorbevelTopicSubscriber && ((DorbevelTopicSubscriber) open[i]).topicName.equals(topicName))
        ((DorbevelTopicSubscriber) open[i]).deliver(message);
    }
  }
}
