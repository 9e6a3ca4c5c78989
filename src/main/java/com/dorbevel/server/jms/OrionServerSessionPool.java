/*
 * Pools JMS ServerSession objects that deliver messages to a message-driven bean, in one of two
 * modes. With the simple constructor, getServerSession reuses a pooled session or opens a new one
 * on the supplied connection, with no cap. With the full constructor, getServerSessionFull builds
 * a connection, session and consumer for each new instance, capped by maxInstances, and blocks
 * callers at the cap until a release or markDestroyed wakes them. Released sessions are pushed
 * onto the sessions stack, and sessions handed out are tracked in pendingServerSessions so that
 * destroy and markDestroyed reach both groups. All shared counters and lists are guarded by this
 * object's monitor, which is also the wait/notify lock.
 */
package com.dorbevel.server.jms;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ThreadState;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.ServerSession;
import javax.jms.ServerSessionPool;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.jms.XAQueueConnection;
import javax.jms.XATopicConnection;

import oracle.jms.AQjmsSession;

public class OrionServerSessionPool implements ServerSessionPool
{
  protected ApplicationServer server;
  /**
   * Used as a stack: valid entries are sessions[0] to sessions[availableSessions-1], and the top
   * is popped first. It starts at length 1 and release doubles it when it is full.
   */
  private ServerSession[] sessions = new ServerSession[1];
  private int availableSessions;

  /**
   * In simple mode, the connection every session is opened on. In full mode with oneconnopt, the
   * first connection that is created, which later instances then share.
   */
  private Connection connection;
  private boolean transacted;
  private int acknowledgeMode;
  private boolean xa;
  /**
   * Sessions handed out by getServerSessionFull and not yet released.
   */
  private List pendingServerSessions = new ArrayList();

  private ConnectionFactory factory;
  protected boolean oneconnopt;
  /**
   * A cap on the sessions getServerSessionFull may create. A value of 0 or below disables the cap,
   * because the blocking check requires maxInstances > 0.
   */
  protected int maxInstances;
  /**
   * Slots reserved by getServerSessionFull. It rises before setup starts and falls only when setup
   * fails, so an instance that is released stays counted while it sits in the pool.
   */
  private int gotInstances;
  private Destination destination;
  private String destinationType;
  private String beanname;
  private String subscriptionName;
  private String messageSelector;
  private String factoryLocation;
  private String destinationLocation;
  /**
   * Set only by markDestroyed, and never cleared afterwards.
   */
  private boolean destroyed = false;
  private boolean isdurable = false;
  private long timeout = 0;
  /**
   * Passed to setCloseCheckInterval on AQjmsSession sessions. The constructor picks its value.
   */
  private int closeTimeout = 0;

  protected void finalize()
  {
    if (ApplicationServer.DEBUG) Print("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::finalize: begin/end");
  }

  /**
   * Simple-mode constructor, used with getServerSession. factory and destination stay null and
   * maxInstances stays 0.
   */
  public OrionServerSessionPool( ApplicationServer server, Connection connection, boolean transacted,
                                 int acknowledgeMode, boolean xa )
  {
    this.server = server;
    this.connection = connection;
    this.transacted = transacted;
    this.acknowledgeMode = acknowledgeMode;
    this.xa = xa;
  }

  public OrionServerSessionPool( ApplicationServer server, long timeout, int maxInstances, ConnectionFactory factory,
                                 boolean oneconnopt, Destination destination, boolean transacted,
                                 int acknowledgeMode, boolean xa, String destinationType,
                                 String beanname, boolean isdurable, String subscriptionName,
                                 String messageSelector, String factoryLocation, String destinationLocation )
  {
    this.server = server;
    this.timeout = timeout;
    this.maxInstances = maxInstances;
    this.factory = factory;
    this.oneconnopt = oneconnopt;
    this.destination = destination;
    this.transacted = transacted;
    this.beanname = beanname;
    this.isdurable = isdurable;
    this.subscriptionName = subscriptionName;
    this.destinationType = destinationType;
    this.acknowledgeMode = acknowledgeMode;
    this.messageSelector = messageSelector;
    this.factoryLocation = factoryLocation;
    this.destinationLocation = destinationLocation;
    this.xa = xa;

    // Boolean.getBoolean is true only when the system property is set to "true", ignoring case. In
    // that case closeTimeout becomes 2, otherwise 10000.
    boolean fast_undeploy = Boolean.getBoolean("oracle.mdb.fastUndeploy");
    if(fast_undeploy)
      closeTimeout = 2;
    else
      closeTimeout = 10000;
  }

  /**
   * Pops a pooled session under the lock. Otherwise it creates a new session outside the lock, so
   * concurrent callers can each create one. No cap applies and the result is not added to
   * pendingServerSessions.
   */
  public ServerSession getServerSession() throws JMSException
  {
    synchronized (this)
    {
      // Pre-decrement pop: with availableSessions 3 it returns sessions[2] and leaves 2.
      if (availableSessions > 0)
        return sessions[--availableSessions];
    }

    Session session;
    // XA sessions take no transacted or acknowledge arguments, so transacted and acknowledgeMode
    // matter only in the non-XA branch.
    if (xa)
    {
      if (connection instanceof XAQueueConnection)
        session = ((XAQueueConnection) connection).createXAQueueSession();
      else if (connection instanceof XATopicConnection)
        session = ((XATopicConnection) connection).createXATopicSession();
      else
        throw new JMSException("Connection was neither a XAQueueConnection or a XATopicConnection (" + connection.getClass() + ")");
    }
    else
    {
      if (connection instanceof QueueConnection)
        session = ((QueueConnection) connection).createQueueSession(transacted, acknowledgeMode);
      else if (connection instanceof TopicConnection)
        session = ((TopicConnection) connection).createTopicSession(transacted, acknowledgeMode);
      else
        throw new JMSException("Connection was neither a QueueConnection or a TopicConnection (" + connection.getClass() + ")");
    }

    return new OrionServerSession(this, session);
  }

  /**
   * Decides under the lock whether to return null, reuse, wait or reserve a slot. It then builds
   * the connection, session and consumer outside the lock, so slow setup does not block release or
   * other callers. Setup failure is reported as InstantiationException.
   */
  public ServerSession getServerSessionFull(String dsname) throws InstantiationException
  {
    ServerSession retServerSession = null;
    if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::getServerSessionFull: begin");
    if (ApplicationServer.DEBUG) Print("OrionServerSessionPool::getServerSessionFull: begin");

    Connection new_connection;
    Session new_session;
    MessageConsumer new_consumer;
    synchronized (this)
    {
      // After a wake-up every condition is checked again, because another caller may have taken
      // the freed session or markDestroyed may have run.
      while (true)
      {
        // check if destroyed
        if (destroyed)
        {
          if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::getServerSessionFull: destroyed; ret null");
          return null;
        }

        // check if we have a reusable ServerSession previously instantiated
        if (availableSessions > 0)
        {
          if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::getServerSessionFull: found avail session from pool; curr availableSessions=" + availableSessions);
          retServerSession = sessions[--availableSessions];
          ((OrionServerSession)retServerSession).Print("OrionServerSessionPool::getServerSessionFull:");
          // A reused session goes back into the pending list, because release removed it.
          setPendingServerSession((OrionServerSession)retServerSession);
          return retServerSession;
        }

        // block if maxInstances reached
        if ( (maxInstances > 0) && (gotInstances == maxInstances) )
        {
          // wait until an OrionServerSession is released back to the pool or the pool is destroyed

          if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::getServerSessionFull: maxInstances reached; block");

          // An InterruptedException from wait lands in the catch below, and the caller gets null.
          try
          {
            // Only release(session, true), a failed setup and markDestroyed call notify. A plain
            // release(session) does not wake a blocked caller.
            while(!destroyed && (availableSessions == 0) && (gotInstances == maxInstances))
              this.wait();
          }
          catch(Exception e)
          {
            if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::getServerSessionFull: exc=" + e.getMessage() + "; ret null");
            return null;
          }
        }
        else
          break;
      }

      // if here then a new OrionServerSession may be instantiated
      gotInstances++;
      // The slot is reserved while the lock is still held. With maxInstances 1, a second caller
      // therefore sees gotInstances 1 and waits instead of also creating an instance.
      new_connection = null;
      new_session = null;
      new_consumer = null;
    }  // end of critical section:  synchronized (this)

    // instantiate messageConsumer and open connection
    try
    {
      // Both the runtime type of destination and the configured destinationType string must agree.
      // Any other combination reaches the mismatch exception below.
      if( destination instanceof Queue && destinationType.equalsIgnoreCase("javax.jms.Queue") )
      {
        if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::getServerSessionFull: Queue");
        // With oneconnopt, the first caller creates the connection and stores it. Later callers
        // reuse it.
        if (oneconnopt && connection != null)
          new_connection = connection;
        else
        {
          if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::getServerSessionFull: get new JmsConnection");
          new_connection = ((QueueConnectionFactory) factory).createQueueConnection();
          if (oneconnopt)
            connection = new_connection;
        }

        if (transacted)
        {
          if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::getServerSessionFull: transacted session");
          // The acknowledge argument is 0 because JMS ignores the acknowledge mode of transacted
          // sessions.
          new_session = ((QueueConnection) new_connection).createQueueSession(true, 0);
        }
        else
        {
          if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::getServerSessionFull: !transacted session");
          new_session = ((QueueConnection) new_connection).createQueueSession(false, acknowledgeMode);
        }

        // An exact class-name match, so a subclass of AQjmsSession does not get the close check
        // interval.
        if( new_session.getClass().getName().equals("oracle.jms.AQjmsSession") )
        {
          if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::getServerSessionFull: setting AQ closeCheckInterval(2)");
          ((oracle.jms.AQjmsSession)new_session).setCloseCheckInterval(closeTimeout);
        }
        new_consumer = ((QueueSession)new_session).createReceiver((javax.jms.Queue) destination, messageSelector);
        // The connection is started only after the receiver exists, so delivery begins once there
        // is a consumer.
        new_connection.start();
      }
      else if( destination instanceof Topic && destinationType.equalsIgnoreCase("javax.jms.Topic") )
      {
        if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::getServerSessionFull: Topic");
        if (oneconnopt && connection != null)
          new_connection = connection;
        else
        {
          if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::getServerSessionFull: get new JmsConnection");
          new_connection = ((TopicConnectionFactory) factory).createTopicConnection();
          if (oneconnopt)
            connection = new_connection;
        }

        if (transacted)
        {
          if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::getServerSessionFull: transacted session");
          new_session = ((TopicConnection) new_connection).createTopicSession(true, 0);
        }
        else
        {
          if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::getServerSessionFull: !transacted session");
          new_session = ((TopicConnection) new_connection).createTopicSession(false, acknowledgeMode);
        }

        if( new_session.getClass().getName().equals("oracle.jms.AQjmsSession") )
        {
          if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::getServerSessionFull: setting AQ closeCheckInterval(2)");
          ((oracle.jms.AQjmsSession)new_session).setCloseCheckInterval(closeTimeout);
        }

        // A durable subscriber uses subscriptionName and, unlike the non-durable branch, passes no
        // messageSelector.
        if (isdurable)
        {
          try
          {
            if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::getServerSessionFull: do getDurableSubscriber");
            new_consumer = ((AQjmsSession)new_session).getDurableSubscriber((Topic) destination, subscriptionName);
          }
          catch (JMSException jmsexc)
          {
            // failures are only ignored for Oracle AQJMS sessions
            if (!new_session.getClass().getName().equals("oracle.jms.AQjmsSession"))
            {
              throw jmsexc;
            }
          }
        }
        else
        {
          if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::getServerSessionFull: !durable subscriber");
          // The final false asks for this connection's own published messages to be delivered too.
          new_consumer = ((TopicSession)new_session).createSubscriber((Topic) destination, messageSelector, false);
        }
        new_connection.start();
      }
      else
      {
        throw new InstantiationException("Destination Type and Connection mismatch for MessageDrivenBean " + beanname + ": they must either both be Topic or both be Queue");
      }

    } // end try
    catch (Exception e)
    {
      if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::getServerSessionFull: exc=" + e.getMessage());
      if (ApplicationServer.DEBUG) e.printStackTrace();
      if (ApplicationServer.DEBUG)
      {
        if (e instanceof javax.jms.JMSException)
        {
          javax.jms.JMSException jmsexc = (javax.jms.JMSException) e;
          if (jmsexc.getLinkedException() != null)
            jmsexc.getLinkedException().printStackTrace();
        }
      }

      // Wraps whatever parts were created, some of which may still be null, and destroys the
      // wrapper so a partly opened connection or session is torn down.
      ServerSession fakeServerSession = new OrionServerSession(this, null, new_connection, new_session, destination, new_consumer, messageSelector);
      ((OrionServerSession)fakeServerSession).destroy();

      synchronized (this)
      {
        // Frees the slot reserved above and wakes a caller blocked at maxInstances.
        gotInstances--;
        this.notify();
      }

      // Only the message text of the original exception carries over.
      throw new InstantiationException("Error: " + e.getMessage());
    }

    if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::getServerSessionFull: end; ret ServerSession");
    // Adding to the pending list happens after the lock is released, inside
    // setPendingServerSession's own synchronized block.
    retServerSession = new OrionServerSession(this, null, new_connection, new_session, destination, new_consumer, messageSelector);
    // Tracked so destroy and markDestroyed also reach a session that was handed out but not yet
    // released.
    setPendingServerSession((OrionServerSession)retServerSession);
    return retServerSession;
  }

  public void setPendingServerSession(OrionServerSession session)
  {
    // Appends without checking for duplicates, so the same instance can appear more than once.
    if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::setPendingServerSession: begin; OrionServerSession=" + session);
    synchronized(this)
    {
      pendingServerSessions.add(session);
    }
    if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::setPendingServerSession: end");
  }

  /**
   * Returns the session to the pool without waking a caller blocked at maxInstances.
   */
  public void release(OrionServerSession session)
  {
    release(session, false);
  }

  /**
   * Pushes the session onto the stack, takes it off the pending list and, if donotify is set,
   * wakes one caller waiting in getServerSessionFull.
   */
  public void release(OrionServerSession session, boolean donotify)
  {
    if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::release: begin; OrionServerSession=" + session);
    synchronized (this)
    {
      // Grows the stack when full: with length 2 and 2 available, it copies into a new array of 4
      // before the push.
      if (sessions.length <= availableSessions)
      {
        OrionServerSession[] newSessions = new OrionServerSession[sessions.length * 2];
        System.arraycopy(sessions, 0, newSessions, 0, sessions.length);
        sessions = newSessions;
      }
      sessions[availableSessions++] = session;

      // Identity comparison: only the same instance leaves the pending sessions.
      if( pendingServerSessions.remove(session) )
      {
        if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::release: pending session == released session");
      }

      if (donotify)
      {
        // A single notify is enough, since exactly one session has just become available.
        this.notify();
      }
      session.Print("OrionServerSessionPool::release:");
    }
    if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::release: end; new availableSessions=" + availableSessions);
  }

  /**
   * Destroys the pooled sessions and then the pending ones, and drops the stack array. It does not
   * set destroyed or wake waiters, and availableSessions keeps its old value.
   */
  public void destroy()
  {
    if (ApplicationServer.DEBUG) Print("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::destroy: begin");
    synchronized (this)
    {
      for (int ii = 0; ii < availableSessions; ii++)
      {
        if (sessions[ii] != null)
        {
          if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::destroy: pooled session-" + new Integer(ii).toString());
          ((OrionServerSession)sessions[ii]).destroy();
          // Clearing each slot before the array is dropped means no pooled entry is destroyed
          // twice within this loop.
          sessions[ii] = null;
        }
      }
      sessions = null;

      for (int ii = 0; ii < pendingServerSessions.size(); ii++)
      {
        if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::destroy: pending session");
        ((OrionServerSession)pendingServerSessions.get(ii)).destroy();
      }
      // Cleared only after each entry has been destroyed. Iterating by index under the lock stops
      // release or setPendingServerSession from changing the list during the loop.
      pendingServerSessions.clear();
    }
    if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::destroy: end");
  }

  /**
   * Makes getServerSessionFull return null and wakes every blocked caller.
   */
  public void markDestroyed()
  {
    if (ApplicationServer.DEBUG) Print("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::markDestroyed: begin");
    synchronized (this)
    {
      destroyed = true;
      // notifyAll, because any number of callers may be waiting at the cap. Each one sees
      // destroyed on its next loop pass and returns null.
      this.notifyAll();

      // Marks pooled and pending sessions without destroying them; destroy does the teardown.
      for (int ii = 0; ii < availableSessions; ii++)
      {
        if (sessions[ii] != null)
          ((OrionServerSession)sessions[ii]).markDestroyed();
      }

      for (int ii = 0; ii < pendingServerSessions.size(); ii++)
        ((OrionServerSession)pendingServerSessions.get(ii)).markDestroyed();
    }
    if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::markDestroyed: end");
  }

  /**
   * Prints the pool's configuration and gotInstances, but only when DEBUG is on.
   */
  public void Print(String message)
  {
    if (ApplicationServer.DEBUG) System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" + "OrionServerSessionPool::::Print: " + message + "| this=" + this +
                                                    "\n factoryLocation    =" + factoryLocation +
                                                    "\n destinationLocation=" + destinationLocation +
                                                    "\n beanname           =" + beanname +
                                                    "\n maxInstances       =" + maxInstances +
                                                    "\n gotInstances       =" + gotInstances +

                                                    "\n destinationType    =" + destinationType +
                                                    "\n isDurable          =" + isdurable +
                                                    "\n subscriptionName   =" + subscriptionName +
                                                    "\n messageSelector    =" + messageSelector
                                                   );
  }

}
