/*
 * Wraps a connection, a queue and a selector string; each getEnumeration asks the connection to
 * browse by the queue's name and the selector, and wraps the returned list.
 */
package com.dorbevel.server.jms;

import java.util.Collections;
import java.util.Enumeration;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;

/**
 * Each enumeration holds copies of the messages the queue had when it was asked for.
 */
public class DorbevelQueueBrowser
  implements QueueBrowser
{
  protected DorbevelQueueConnection connection;
  protected Queue queue;
  protected String selector;

  public DorbevelQueueBrowser(DorbevelQueueConnection connection, Queue queue, String selector)
  {
    this.connection = connection;
    this.queue = queue;
    this.selector = selector;
  }

  public Queue getQueue()
  {
    return queue;
  }

  public String getMessageSelector()
  {
    return selector;
  }

  public Enumeration getEnumeration()
    throws JMSException
  {
    // The selector passes through as text; the session's createBrowser has already parsed it so
    // that a bad one fails there.
    return Collections.enumeration(connection.browse(queue.getQueueName(), selector));
  }

  public void close()
  {
  }
}
