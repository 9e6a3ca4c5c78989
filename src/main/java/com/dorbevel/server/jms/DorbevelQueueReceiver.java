package com.dorbevel.server.jms;

import java.util.List;
import java.util.Vector;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueReceiver;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * A receiver of a queue; also a durable subscriber, whose messages wait in a queue of the server
 * that the topic feeds. With a listener, a thread of its own receives and delivers.
 */
public class DorbevelQueueReceiver
  implements QueueReceiver, TopicSubscriber, Runnable
{
  protected DorbevelSession session;
  protected DorbevelQueueConnection connection;
  protected String queueName;
  protected String selector;
  protected MessageSelector messageSelector;
  /** The topic of a durable subscription, else null. */
  protected Topic topic;
  protected volatile MessageListener listener;
  protected boolean closed;
  /** The thread that delivers to the listener, while it runs. */
  private Thread listenerThread;
  /** Messages received but not yet acknowledged (CLIENT_ACKNOWLEDGE). */
  protected List unacknowledged = new Vector();

  public DorbevelQueueReceiver(DorbevelSession session, DorbevelQueueConnection connection, String queueName,
                               String selector, Topic topic)
    throws JMSException
  {
    this.session = session;
    this.connection = connection;
    this.queueName = queueName;
    this.selector = selector;
    this.topic = topic;
    messageSelector = MessageSelector.getSelector(selector);
  }

  public Queue getQueue()
  {
    return new DorbevelQueue(queueName);
  }

  public Topic getTopic()
  {
    return topic;
  }

  public boolean getNoLocal()
  {
    return false;
  }

  public String getMessageSelector()
  {
    return selector;
  }

  public MessageListener getMessageListener()
  {
    return listener;
  }

  public synchronized void setMessageListener(MessageListener listener)
  {
    boolean start = listenerThread == null && listener != null;
    this.listener = listener;
    if (start)
    {
      Thread thread = new Thread(this, "JMS listener of " + queueName);
      listenerThread = thread;
      thread.setDaemon(true);
      thread.start();
    }
  }

  /** The listener to deliver to next, or null once the listener thread is to end. */
  private synchronized MessageListener nextListener()
  {
    if (!closed && listener != null)
      return listener;
    listenerThread = null;
    return null;
  }

  public Message receive() throws JMSException { return receive(0); }
  public Message receiveNoWait() throws JMSException { return receive(-1); }

  /**
   * A timeout of 0 waits without limit.
   */
  public Message receive(long timeout)
    throws JMSException
  {
    if (closed)
      return null;
    boolean keep = session.acknowledgeMode == Session.CLIENT_ACKNOWLEDGE;
    DorbevelMessage message = connection.receive(this, timeout, keep);
    if (message == null)
      return null;
    if (keep)
      unacknowledged.add(message);
    DorbevelMessage copy = message.cloneMessage();
    copy.session = session;
    return copy;
  }

  /**
   * Acknowledges the kept messages, or gives them back (last first, as each goes to the head of
   * its queue) to be delivered again.
   */
  protected void complete(boolean acknowledge)
    throws JMSException
  {
    Object[] messages = unacknowledged.toArray();
    unacknowledged.clear();
    for (int i = messages.length - 1; i >= 0; i--)
      connection.acknowledge((DorbevelMessage) messages[i], acknowledge);
  }

  /**
   * Delivers to the listener until it is removed or the receiver closed; asks at most a second
   * at a time, so a remote connection is free in between for the other sessions.
   */
  public void run()
  {
    try
    {
      for (MessageListener current; (current = nextListener()) != null; )
      {
        Message message = receive(1000);
        // a listener set while the receive waited gets the message
        MessageListener latest = listener;
        try
        {
          if (message != null)
            (latest != null ? latest : current).onMessage(message);
        }
        catch (RuntimeException e)
        {
          // a failing listener goes on with the next message
        }
      }
    }
    catch (JMSException e)
    {
      synchronized (this)
      {
        listenerThread = null;
      }
      if (!closed && connection.exceptionListener != null)
        connection.exceptionListener.onException(e);
    }
  }

  public void close()
  {
    closed = true;
    listener = null;
  }
}
