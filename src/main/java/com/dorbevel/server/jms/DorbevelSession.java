/*
 * send stamps a message, clones it, and either dispatches the copy through the subclass's dispatch
 * or, inside a local or XA transaction, queues it in pending; commitLocal later dispatches pending
 * in order and rollback empties it. Acknowledge, recover and close walk the registered consumers
 * and let each queue receiver settle its kept messages. Enlistment happens on the first send made
 * inside a new transaction of the calling thread.
 */
package com.dorbevel.server.jms;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;

import java.io.Serializable;
import java.util.List;
import java.util.Vector;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageFormatException;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * What the queue and topic sessions share. A transacted session holds the messages it sends
 * until commit; rollback drops them. Received messages are held for acknowledgement only in
 * CLIENT_ACKNOWLEDGE mode (until acknowledge or recover); other modes acknowledge on delivery.
 * The XA resource commits and rolls back the same way; sessions of a cmt factory enlist it in the
 * transaction of the sending thread.
 */
public abstract class DorbevelSession
  implements Session
{
  /**
   * Shared by every session in the VM; nextID hands out message ids and temporary queue suffixes
   * from it.
   */
  private static int counter;

  protected DorbevelConnection connection;
  protected boolean transacted;
  protected int acknowledgeMode;
  protected boolean closed;
  protected MessageListener messageListener;
  protected List consumers = new Vector();
  /** Sends held for commit: Object[] { Destination, DorbevelMessage } */
  protected List pending = new Vector();
  /**
   * The transaction that xaResource is enlisted in; while it is set, sends are held in pending
   * even on a non-transacted session.
   */
  protected ApplicationServerTransaction enlisted;

  /**
   * Only commit and rollback act: prepare always votes XA_OK, and recover reports no transactions.
   */
  protected XAResource xaResource = new XAResource()
  {
    public void start(Xid xid, int flags) { }
    public void end(Xid xid, int flags) { }
    public int prepare(Xid xid) { return XA_OK; }
    public void forget(Xid xid) { }
    public Xid[] recover(int flag) { return new Xid[0]; }
    // True only for this very object, so each session counts as its own resource manager.
    public boolean isSameRM(XAResource resource) { return resource == this; }
    public int getTransactionTimeout() { return 0; }
    public boolean setTransactionTimeout(int seconds) { return false; }

    public void commit(Xid xid, boolean onePhase)
      throws XAException
    {
      // Cleared first so that the next send, in a later transaction, enlists again.
      enlisted = null;
      try
      {
        commitLocal();
      }
      catch (JMSException e)
      {
        // A failed dispatch surfaces as XAER_RMERR, with the JMSException as its cause.
        XAException x = new XAException(XAException.XAER_RMERR);
        x.initCause(e);
        throw x;
      }
    }

    public void rollback(Xid xid)
    {
      enlisted = null;
      pending.clear();
    }
  };

  protected DorbevelSession(DorbevelConnection connection, boolean transacted, int acknowledgeMode)
  {
    this.connection = connection;
    this.transacted = transacted;
    // A transacted session therefore never has CLIENT_ACKNOWLEDGE, so its receivers keep no
    // messages and rollback has only sends to drop.
    this.acknowledgeMode = transacted ? 0 : acknowledgeMode;
  }

  protected static synchronized int nextID()
  {
    // Pre-increment under the class lock: the first id is 1, and no two calls get the same value.
    return ++counter;
  }

  public BytesMessage createBytesMessage() { return new DorbevelBytesMessage(); }
  public MapMessage createMapMessage() { return new DorbevelMapMessage(); }
  public Message createMessage() { return new DorbevelMessage(); }
  public ObjectMessage createObjectMessage() { return new DorbevelObjectMessage(); }
  public StreamMessage createStreamMessage() { return new DorbevelStreamMessage(); }
  public TextMessage createTextMessage() { return new DorbevelTextMessage(); }

  public ObjectMessage createObjectMessage(Serializable object)
    throws JMSException
  {
    DorbevelObjectMessage message = new DorbevelObjectMessage();
    message.setObject(object);
    return message;
  }

  public TextMessage createTextMessage(String text)
  {
    DorbevelTextMessage message = new DorbevelTextMessage();
    message.setText(text);
    return message;
  }

  public boolean getTransacted()
  {
    return transacted;
  }

  public void commit()
    throws JMSException
  {
    // XA commits do not come through here; xaResource calls commitLocal directly, without this
    // transacted check.
    if (!transacted)
      throw new javax.jms.IllegalStateException("The session is not transacted");
    commitLocal();
  }

  public void rollback()
    throws JMSException
  {
    if (!transacted)
      throw new javax.jms.IllegalStateException("The session is not transacted");
    pending.clear();
  }

  protected void commitLocal()
    throws JMSException
  {
    // The list is copied and cleared before dispatching, so it is empty afterwards; sends go out
    // in the order they were made.
    Object[] sends = pending.toArray();
    pending.clear();
    for (int i = 0; i < sends.length; i++)
      dispatch((Destination) ((Object[]) sends[i])[0], (DorbevelMessage) ((Object[]) sends[i])[1]);
  }

  public void recover()
    throws JMSException
  {
    // Gives the kept messages back to their queues for redelivery.
    complete(false);
  }

  protected void acknowledge()
    throws JMSException
  {
    complete(true);
  }

  protected void complete(boolean acknowledge)
    throws JMSException
  {
    // Iterates a copy of the consumers; only queue receivers keep messages, so other consumers are
    // skipped.
    Object[] open = consumers.toArray();
    for (int i = 0; i < open.length; i++)
    {
      if (open[i] instanceof DorbevelQueueReceiver)
        ((DorbevelQueueReceiver) open[i]).complete(acknowledge);
    }
  }

  /**
   * Drops the sends not committed and gives back the messages not acknowledged.
   */
  public void close()
    throws JMSException
  {
    if (closed)
      return;
    closed = true;
    // Settling comes before the consumers close, since closing a receiver only sets its flags and
    // would leave kept messages unreturned.
    pending.clear();
    complete(false);
    Object[] open = consumers.toArray();
    for (int i = 0; i < open.length; i++)
      ((MessageConsumer) open[i]).close();
    // Removal from connection.sessions stops the connection from tracking this session.
    connection.sessions.remove(this);
  }

  public MessageListener getMessageListener()
  {
    return messageListener;
  }

  public void setMessageListener(MessageListener listener)
  {
    // The listener is only stored; run delivers nothing, so this class never calls it.
    messageListener = listener;
  }

  /**
   * Application server hook: no connection consumer loads messages into these sessions, so
   * there are none to hand to the listener.
   */
  public void run()
  {
  }

  public XAResource getXAResource()
  {
    return xaResource;
  }

  protected MessageConsumer addConsumer(MessageConsumer consumer)
    throws JMSException
  {
    if (closed)
      throw new javax.jms.IllegalStateException("The session is closed");
    consumers.add(consumer);
    return consumer;
  }

  /**
   * Stamps the message with the send's header fields and this connection's id, and sends a copy
   * (held until commit in a transaction).
   */
  protected void send(Destination destination, Message message, int deliveryMode, int priority, long timeToLive)
    throws JMSException
  {
    if (closed)
      throw new javax.jms.IllegalStateException("The session is closed");
    if (!(message instanceof DorbevelMessage))
      throw new MessageFormatException("Only messages created by the sessions of this provider can be sent");

    DorbevelMessage m = (DorbevelMessage) message;
    long now = System.currentTimeMillis();
    m.destination = destination;
    m.deliveryMode = deliveryMode;
    m.priority = priority;
    m.timestamp = now;
    // For example, now 1000 and timeToLive 5000 give expiration 6000; a timeToLive of 0 or less
    // gives 0.
    m.expiration = timeToLive > 0 ? now + timeToLive : 0;
    m.redelivered = false;
    m.sender = connection.clientID;
    m.id = nextID();
    m.messageID = null;
    // The copy is what gets sent or held, so later changes by the caller to m do not alter it,
    // while the caller's message keeps the stamped headers.
    DorbevelMessage copy = m.cloneMessage();

    // Enlisting first lets the check below see a transaction that began since the last send.
    enlist();
    if (transacted || enlisted != null)
      pending.add(new Object[] { destination, copy });
    else
      dispatch(destination, copy);
  }

  protected abstract void dispatch(Destination destination, DorbevelMessage message)
    throws JMSException;

  protected void enlist()
    throws JMSException
  {
    if (!connection.cmt)
      return;
    ApplicationServerTransaction transaction = ThreadState.getCurrentState().transaction;
    // When already enlisted in this transaction, a second enlistResource is skipped.
    if (transaction == null || transaction == enlisted)
      return;
    try
    {
      transaction.enlistResource(xaResource);
      enlisted = transaction;
    }
    catch (Exception e)
    {
      throw JMSConnection.failure("Error joining the transaction", e);
    }
  }
}
