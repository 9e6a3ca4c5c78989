package com.dorbevel.server.jms;

import java.util.LinkedList;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Topic;
import javax.jms.TopicSubscriber;

/**
 * A subscriber of a topic: its messages go to the listener on the delivering thread, or wait
 * for receive.
 */
public class DorbevelTopicSubscriber
  implements TopicSubscriber
{
  protected DorbevelTopicSession session;
  protected Topic topic;
  protected String topicName;
  protected String selector;
  protected MessageSelector messageSelector;
  protected boolean noLocal;
  protected MessageListener listener;
  protected boolean closed;
  protected LinkedList messages = new LinkedList();

  public DorbevelTopicSubscriber(DorbevelTopicSession session, Topic topic, String selector, boolean noLocal)
    throws JMSException
  {
    this.session = session;
    this.topic = topic;
    this.topicName = topic.getTopicName();
    this.selector = selector;
    this.noLocal = noLocal;
    messageSelector = MessageSelector.getSelector(selector);
  }

  public Topic getTopic() { return topic; }
  public boolean getNoLocal() { return noLocal; }
  public String getMessageSelector() { return selector; }
  public MessageListener getMessageListener() { return listener; }

  /**
   * Messages waiting for receive go to the new listener first.
   */
  public void setMessageListener(MessageListener listener)
  {
    Object[] waiting;
    synchronized (this)
    {
      this.listener = listener;
      waiting = listener == null ? new Object[0] : messages.toArray();
      if (listener != null)
        messages.clear();
    }
    for (int i = 0; i < waiting.length; i++)
      listener.onMessage((Message) waiting[i]);
  }

  /**
   * Skips messages this connection sent when noLocal, and those the selector does not select.
   */
  protected void deliver(DorbevelMessage message)
  {
    if (closed || noLocal && message.sender == session.connection.clientID
        || messageSelector != null && !messageSelector.isSelected(message))
      return;

    DorbevelMessage copy;
    try
    {
      copy = message.cloneMessage();
    }
    catch (JMSException e)
    {
      return;
    }
    copy.session = session;

    MessageListener current;
    synchronized (this)
    {
      current = listener;
      if (current == null)
      {
        messages.add(copy);
        notifyAll();
      }
    }
    if (current != null)
    {
      try
      {
        current.onMessage(copy);
      }
      catch (RuntimeException e)
      {
        // a failing listener must not stop the delivery to the others
      }
    }
  }

  public Message receive() { return receive(0); }
  public Message receiveNoWait() { return receive(-1); }

  /**
   * A timeout of 0 waits without limit, one below returns at once.
   */
  public synchronized Message receive(long timeout)
  {
    long end = System.currentTimeMillis() + timeout;
    while (messages.isEmpty() && !closed && timeout >= 0)
    {
      long rest = timeout == 0 ? 0 : end - System.currentTimeMillis();
      if (timeout > 0 && rest <= 0)
        break;
      try
      {
        wait(rest);
      }
      catch (InterruptedException e)
      {
        break;
      }
    }
    return messages.isEmpty() ? null : (Message) messages.removeFirst();
  }

  public synchronized void close()
  {
    closed = true;
    messages.clear();
    notifyAll();
  }
}
