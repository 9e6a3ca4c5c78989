package com.dorbevel.server.jms;

import java.io.IOException;
import java.net.InetAddress;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.ServerSessionPool;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicSession;

/**
 * A topic connection. Subclasses carry the messages: send publishes, registerTopicInterest asks
 * for a topic's messages, and whatever arrives goes to notifySessions. A connection that reads
 * on a thread of its own does it in run(), which start() launches unless the connection is alive
 * already. Durable subscriptions are read from queues of the JMS server.
 */
public abstract class DorbevelTopicConnection
  extends DorbevelConnection
  implements TopicConnection, Runnable
{
  protected InetAddress address;
  protected int port;
  protected boolean alive;
  /** Why the connection was lost, if it was. */
  protected String disconnectedMessage;
  protected DorbevelQueueConnection durableConnection;

  public DorbevelTopicConnection(InetAddress address, int port)
  {
    this.address = address;
    this.port = port;
  }

  protected abstract void send(String topicName, DorbevelMessage message)
    throws IOException, JMSException;

  protected abstract void registerTopicInterest(String topicName)
    throws JMSException;

  public void run()
  {
  }

  public TopicSession createTopicSession(boolean transacted, int acknowledgeMode)
    throws JMSException
  {
    return (TopicSession) addSession(new DorbevelTopicSession(this, transacted, acknowledgeMode));
  }

  protected DorbevelSession addSession(DorbevelSession session)
    throws JMSException
  {
    if (closed)
      throw new javax.jms.IllegalStateException("The connection is closed");
    sessions.add(session);
    return session;
  }

  public ConnectionConsumer createConnectionConsumer(Topic topic, String selector, ServerSessionPool pool, int maxMessages)
    throws JMSException
  {
    throw new javax.jms.IllegalStateException("Connection consumers are not offered by this provider");
  }

  public ConnectionConsumer createDurableConnectionConsumer(Topic topic, String name, String selector, ServerSessionPool pool,
                                                            int maxMessages)
    throws JMSException
  {
    throw new javax.jms.IllegalStateException("Connection consumers are not offered by this provider");
  }

  public void start()
    throws JMSException
  {
    if (closed)
      throw new javax.jms.IllegalStateException("The connection is closed");
    if (!alive)
    {
      alive = true;
      Thread thread = new Thread(this, getClass().getName());
      thread.setDaemon(true);
      thread.start();
    }
    super.start();
  }

  public void close()
    throws JMSException
  {
    alive = false;
    super.close();
    if (durableConnection != null)
      durableConnection.close();
  }

  /**
   * Hands a message that arrived for a topic to the sessions, which copy it for each subscriber.
   */
  protected void notifySessions(String topicName, DorbevelMessage message)
  {
    Object[] open = sessions.toArray();
    for (int i = 0; i < open.length; i++)
      ((DorbevelTopicSession) open[i]).deliver(topicName, message);
  }

  /**
   * The connection to the server queues of durable subscriptions: over the port this connection
   * uses, with its credentials.
   */
  protected synchronized DorbevelQueueConnection getDurableConnection()
    throws JMSException
  {
    if (durableConnection == null)
    {
      if (!(this instanceof PointcastTopicConnection))
        throw new JMSException("This connection has no durable subscriptions");
      PointcastTopicConnection pointcast = (PointcastTopicConnection) this;
      durableConnection = new RemoteQueueConnection(address, port, pointcast.username, pointcast.password);
    }
    return durableConnection;
  }
}
