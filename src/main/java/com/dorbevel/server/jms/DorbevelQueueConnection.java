package com.dorbevel.server.jms;

import java.util.List;

import javax.jms.ConnectionConsumer;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueSession;
import javax.jms.ServerSessionPool;
import javax.jms.XAQueueConnection;
import javax.jms.XAQueueSession;

/**
 * A queue connection: to the JMS server in this VM (LocalQueueConnection) or over its port
 * (RemoteQueueConnection). Subclasses move the messages.
 */
public abstract class DorbevelQueueConnection
  extends DorbevelConnection
  implements XAQueueConnection
{
  public QueueSession createQueueSession(boolean transacted, int acknowledgeMode)
    throws JMSException
  {
    return (QueueSession) addSession(new DorbevelQueueSession(this, transacted, acknowledgeMode));
  }

  public XAQueueSession createXAQueueSession()
    throws JMSException
  {
    return (XAQueueSession) addSession(new DorbevelXAQueueSession(this));
  }

  protected DorbevelSession addSession(DorbevelSession session)
    throws JMSException
  {
    if (closed)
      throw new javax.jms.IllegalStateException("The connection is closed");
    sessions.add(session);
    return session;
  }

  public ConnectionConsumer createConnectionConsumer(Queue queue, String selector, ServerSessionPool pool, int maxMessages)
    throws JMSException
  {
    throw new javax.jms.IllegalStateException("Connection consumers are not offered by this provider");
  }

  protected abstract void send(String queueName, DorbevelMessage message)
    throws JMSException;

  /**
   * The next message for the receiver: wait &lt; 0 returns at once, 0 waits without limit. A
   * kept message stays the receiver's until acknowledge is called for it.
   */
  protected abstract DorbevelMessage receive(DorbevelQueueReceiver receiver, long wait, boolean keep)
    throws JMSException;

  /**
   * Ends a kept message: acknowledged, or given back to its queue.
   */
  protected abstract void acknowledge(DorbevelMessage message, boolean acknowledged)
    throws JMSException;

  protected abstract List browse(String queueName, String selector)
    throws JMSException;

  protected abstract void createQueue(String queueName)
    throws JMSException;

  protected abstract void deleteQueue(String queueName)
    throws JMSException;
}
