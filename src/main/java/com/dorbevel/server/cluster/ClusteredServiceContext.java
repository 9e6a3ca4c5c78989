package com.dorbevel.server.cluster;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;

/**
 * The link of one clustered service to its cluster: the session that creates its messages and
 * the publisher of its topic.
 */
public class ClusteredServiceContext
{
  protected ClusterListener listener;
  protected TopicSession session;
  protected TopicPublisher publisher;

  public ClusteredServiceContext(ClusterListener listener, TopicSession session, TopicPublisher publisher)
  {
    this.listener = listener;
    this.session = session;
    this.publisher = publisher;
  }

  public TopicSession getSession()
  {
    return session;
  }

  public ClusterListener getListener()
  {
    return listener;
  }

  public void publish(Message message)
    throws JMSException
  {
    publisher.publish(message);
  }

  /**
   * Leaves the cluster: the service neither sends nor receives any more.
   */
  public void close()
    throws JMSException
  {
    session.close();
  }
}
