/*
 * Serves queue operations inside this VM by calling the JMSServer directly: sends, receives and
 * queue creation or removal go to the server, and browsing reads a ServerQueue's message list.
 * Message-driven beans attach to a queue as filters through addMessageFilter and detach through
 * remove.
 */
package com.dorbevel.server.jms;

import java.util.ArrayList;
import java.util.List;

import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Queue;

/**
 * A queue connection to the JMS server of this VM, for server-side code. Message-driven beans
 * register on its queues as MessageFilters, which are offered each message as it arrives.
 */
public class LocalQueueConnection
  extends DorbevelQueueConnection
{
  protected JMSServer server;

  public LocalQueueConnection(JMSServer server)
  {
    this.server = server;
    // The client id is drawn once from the server's counter.
    clientID = server.getNextID();
  }

  public JMSServer getServer()
  {
    return server;
  }

  public void addMessageFilter(Queue queue, MessageFilter filter)
    throws JMSException
  {
    // Goes through createQueue rather than getQueue, and the filter is added to the queue it
    // returns.
    server.createQueue(queue.getQueueName()).addFilter(filter);
  }

  public void remove(Queue queue, MessageFilter filter)
    throws JMSException
  {
    ServerQueue serverQueue = server.getQueue(queue.getQueueName());
    // Removing a filter from a queue the server does not know does nothing.
    if (serverQueue != null)
      serverQueue.removeFilter(filter);
  }

  protected ServerQueue getQueue(String name)
    throws JMSException
  {
    // A null from the server becomes InvalidDestinationException here, which receive and browse
    // rely on.
    ServerQueue queue = server.getQueue(name);
    if (queue == null)
      throw new InvalidDestinationException("No queue named " + name);
    return queue;
  }

  protected void send(String queueName, DorbevelMessage message)
    throws JMSException
  {
    server.addMessage(queueName, message);
  }

  protected DorbevelMessage receive(DorbevelQueueReceiver receiver, long wait, boolean keep)
    throws JMSException
  {
    // The keep flag is not passed on; the queue is given only the receiver's selector and the
    // wait.
    return getQueue(receiver.queueName).receive(receiver.messageSelector, wait);
  }

  protected void acknowledge(DorbevelMessage message, boolean acknowledged)
  {
    // A message that was not acknowledged is added back to the queue it came from; acknowledged
    // messages and messages with no originQueue are left alone.
    if (!acknowledged && message.originQueue != null)
      message.originQueue.add(message);
  }

  protected List browse(String queueName, String selector)
    throws JMSException
  {
    // A null or blank selector yields null, and then every message is selected.
    MessageSelector messageSelector = MessageSelector.getSelector(selector);
    List messages = getQueue(queueName).getMessages();
    List selected = new ArrayList();
    for (int i = 0; i < messages.size(); i++)
    {
      DorbevelMessage message = (DorbevelMessage) messages.get(i);
      if (messageSelector == null || messageSelector.isSelected(message))
        selected.add(message.cloneMessage());
    }
    return selected;
  }

  protected void createQueue(String queueName)
    throws JMSException
  {
    server.createQueue(queueName);
  }

  protected void deleteQueue(String queueName)
  {
    server.removeQueue(queueName);
  }
}
