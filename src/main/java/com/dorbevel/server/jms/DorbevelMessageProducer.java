/*
 * Sends messages for a queue or topic session: every send and publish overload funnels into the
 * protected send, which rejects a missing destination and hands the message, delivery mode,
 * priority and time to live to the owning session. Overloads without those header arguments take
 * them from this producer's fields, so a setter changes every later send, while overloads that
 * pass them apply them to that one send only. The destination given at construction is used unless
 * the call names its own.
 */
package com.dorbevel.server.jms;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.InvalidDestinationException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.Queue;
import javax.jms.QueueSender;
import javax.jms.Topic;
import javax.jms.TopicPublisher;

/**
 * The sender of a queue session and the publisher of a topic session; a null destination makes
 * one that names its destination with every message.
 */
public class DorbevelMessageProducer
  implements QueueSender, TopicPublisher
{
  protected DorbevelSession session;
  protected Destination destination;
  /**
   * Until the setters change them, sends are persistent at the default priority, and timeToLive
   * starts at 0, which the session turns into an expiration of 0.
   */
  protected int deliveryMode = DeliveryMode.PERSISTENT;
  protected int priority = Message.DEFAULT_PRIORITY;
  protected long timeToLive;
  protected boolean disableMessageID;
  protected boolean disableMessageTimestamp;

  public DorbevelMessageProducer(DorbevelSession session, Destination destination)
  {
    this.session = session;
    this.destination = destination;
  }

  protected void send(Destination to, Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    // A producer built with a null destination reaches this from send(message) or
    // publish(message), so it can only send through the overloads that name a destination.
    if (to == null)
      throw new InvalidDestinationException("No destination given");
    session.send(to, message, deliveryMode, priority, timeToLive);
  }

  /**
   * The cast throws ClassCastException when the construction destination is not a Queue, and
   * returns null when the producer has none.
   */
  public Queue getQueue() { return (Queue) destination; }
  public Topic getTopic() { return (Topic) destination; }

  public void send(Message message) throws JMSException { send(destination, message, deliveryMode, priority, timeToLive); }
  public void send(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException { send(destination, message, deliveryMode, priority, timeToLive); }
  public void send(Queue queue, Message message) throws JMSException { send(queue, message, deliveryMode, priority, timeToLive); }
  public void send(Queue queue, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException { send((Destination) queue, message, deliveryMode, priority, timeToLive); }
  public void publish(Message message) throws JMSException { send(destination, message, deliveryMode, priority, timeToLive); }
  public void publish(Message message, int deliveryMode, int priority, long timeToLive) throws JMSException { send(destination, message, deliveryMode, priority, timeToLive); }
  public void publish(Topic topic, Message message) throws JMSException { send(topic, message, deliveryMode, priority, timeToLive); }
  public void publish(Topic topic, Message message, int deliveryMode, int priority, long timeToLive) throws JMSException { send(topic, message, deliveryMode, priority, timeToLive); }

  public void setDisableMessageID(boolean value) { disableMessageID = value; }
  public boolean getDisableMessageID() { return disableMessageID; }
  public void setDisableMessageTimestamp(boolean value) { disableMessageTimestamp = value; }
  public boolean getDisableMessageTimestamp() { return disableMessageTimestamp; }
  public void setDeliveryMode(int deliveryMode) { this.deliveryMode = deliveryMode; }
  public int getDeliveryMode() { return deliveryMode; }
  public void setPriority(int priority) { this.priority = priority; }
  public int getPriority() { return priority; }
  public void setTimeToLive(long timeToLive) { this.timeToLive = timeToLive; }
  public long getTimeToLive() { return timeToLive; }

  public void close()
  {
  }
}
