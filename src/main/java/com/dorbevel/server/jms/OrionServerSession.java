package com.dorbevel.server.jms;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.ServerSession;
import javax.jms.Session;

/**
 * A session of an OrionServerSessionPool, with the connection and consumer of a message-driven
 * bean when the pool built them, and the container transaction of the message being delivered.
 */
public class OrionServerSession
  implements ServerSession
{
  protected OrionServerSessionPool pool;
  protected MessageListener listener;
  protected Connection connection;
  protected Session session;
  protected Destination destination;
  protected MessageConsumer consumer;
  protected String selector;
  protected ApplicationServerTransaction transaction;
  protected boolean destroyed;

  public OrionServerSession(OrionServerSessionPool pool, Session session)
  {
    this(pool, null, null, session, null, null, null);
  }

  public OrionServerSession(OrionServerSessionPool pool, MessageListener listener, Connection connection, Session session,
                            Destination destination, MessageConsumer consumer, String selector)
  {
    this.pool = pool;
    this.listener = listener;
    this.connection = connection;
    this.session = session;
    this.destination = destination;
    this.consumer = consumer;
    this.selector = selector;
  }

  public Session getSession()
  {
    return session;
  }

  /**
   * Runs the session (which hands its loaded messages to its listener) on a thread of the server.
   */
  public void start()
    throws JMSException
  {
    if (destroyed)
      throw new javax.jms.IllegalStateException("The server session is destroyed");
    pool.server.getThreadPool().launch(session);
  }

  public MessageConsumer getConsumer()
  {
    return consumer;
  }

  /**
   * The message is handled on the thread that received it, where its transaction began.
   */
  public boolean isMigrateThread()
  {
    return false;
  }

  public ApplicationServerTransaction getTransaction()
  {
    return transaction;
  }

  public void setTransaction(ApplicationServerTransaction transaction)
  {
    this.transaction = transaction;
  }

  /**
   * Back to the pool, waking a listener that waits for a free session.
   */
  public void release()
  {
    pool.release(this, true);
  }

  public void markDestroyed()
  {
    destroyed = true;
  }

  /**
   * Closes the consumer, the session and the connection, whichever exist.
   */
  public void destroy()
  {
    destroyed = true;
    try
    {
      try
      {
        if (consumer != null)
          consumer.close();
      }
      finally
      {
        try
        {
          if (session != null)
            session.close();
        }
        finally
        {
          if (connection != null)
            connection.close();
        }
      }
    }
    catch (JMSException e)
    {
      if (ApplicationServer.DEBUG)
        Print("error closing: " + e.getMessage());
    }
    consumer = null;
    session = null;
    connection = null;
  }

  public void Print(String message)
  {
    if (ApplicationServer.DEBUG)
      System.out.println("Thr[" + ThreadState.getCurrentState() + "]-OrionServerSession::Print: " + message + "| this=" + this
                         + "\n destination=" + destination + "\n selector=" + selector + "\n destroyed=" + destroyed);
  }
}
