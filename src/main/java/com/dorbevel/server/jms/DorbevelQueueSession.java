/*
 * Ties a session to a queue connection: receivers, browsers and queue creation go straight to that
 * connection, while sends pass through the shared session logic and come back here through
 * dispatch.
 */
package com.dorbevel.server.jms;

import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;

public class DorbevelQueueSession
  extends DorbevelSession
  implements QueueSession
{
  protected DorbevelQueueConnection queueConnection;

  public DorbevelQueueSession(DorbevelQueueConnection connection, boolean transacted, int acknowledgeMode)
  {
    super(connection, transacted, acknowledgeMode);
    queueConnection = connection;
  }

  /**
   * Creates the queue on the server when it has none of that name.
   */
  public Queue createQueue(String name)
    throws JMSException
  {
    queueConnection.createQueue(name);
    return new DorbevelQueue(name);
  }

  public QueueReceiver createReceiver(Queue queue)
    throws JMSException
  {
    return createReceiver(queue, null);
  }

  public QueueReceiver createReceiver(Queue queue, String selector)
    throws JMSException
  {
    // A null topic marks a plain queue receiver; registering it through addConsumer lets
    // acknowledge, recover and close reach its kept messages.
    return (QueueReceiver) addConsumer(new DorbevelQueueReceiver(this, queueConnection, queue.getQueueName(), selector, null));
  }

  public QueueSender createSender(Queue queue)
  {
    return new DorbevelMessageProducer(this, queue);
  }

  public QueueBrowser createBrowser(Queue queue)
    throws JMSException
  {
    return createBrowser(queue, null);
  }

  public QueueBrowser createBrowser(Queue queue, String selector)
    throws JMSException
  {
    // The selector is parsed only so that a bad one fails here; the result is discarded.
    MessageSelector.getSelector(selector);
    return new DorbevelQueueBrowser(queueConnection, queue, selector);
  }

  public TemporaryQueue createTemporaryQueue()
    throws JMSException
  {
    // The static counter is shared by all sessions, so names stay distinct in this VM; for example
    // client id abc and counter 7 give temporary-abc-7.
    String name = "temporary-" + connection.clientID + "-" + nextID();
    queueConnection.createQueue(name);
    return new DorbevelTemporaryQueue(name, queueConnection);
  }

  protected void dispatch(Destination destination, DorbevelMessage message)
    throws JMSException
  {
    // Reached from send, or later from commitLocal for held sends; the cast expects a queue
    // destination.
    queueConnection.send(((Queue) destination).getQueueName(), message);
  }
}
