package com.dorbevel.server.cluster;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * A service that keeps its state in step with the same service on the other servers of a
 * cluster, through the messages of one topic. A ClusterListener joins it to the cluster and gives
 * it its context, whose session creates the messages to send.
 */
public abstract class AbstractClusteredService
  implements MessageListener
{
  protected String topicName;
  protected ClusteredServiceContext context;

  public AbstractClusteredService(String topicName)
  {
    this.topicName = topicName;
  }

  public String getTopicName()
  {
    return topicName;
  }

  public void setContext(ClusteredServiceContext context)
  {
    this.context = context;
  }

  /**
   * Sends the message to the service on the other servers of the cluster.
   */
  public void send(Message message)
    throws JMSException
  {
    if (context == null)
      throw new JMSException("Service " + topicName + " has not joined a cluster");
    context.publish(message);
  }

  /**
   * Leaves the cluster: the service neither sends nor receives any more.
   */
  public void leave()
    throws JMSException
  {
    if (context != null)
      context.close();
    context = null;
  }

  public void onMessage(Message message)
  {
    receive(message);
  }

  /**
   * Handles a message of the service on another server.
   */
  public abstract void receive(Message message);
}
