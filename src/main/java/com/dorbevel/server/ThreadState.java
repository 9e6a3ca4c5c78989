package com.dorbevel.server;

import com.dorbevel.net.AddressContainer;
import com.dorbevel.security.User;
import com.dorbevel.server.http.HttpRequestHandler;
import com.dorbevel.server.rmi.RMICallHandler;
import com.dorbevel.server.rmi.RMIConnection;

import java.net.InetAddress;

import javax.transaction.Status;

/**
 * What the server knows about the work a thread is doing: the component it runs for, the caller,
 * the transaction and the call it serves. An ApplicationServerThread carries its own; any other
 * thread gets one on first use.
 */
public class ThreadState
{
  private static int nextId;

  private static final ThreadLocal states = new ThreadLocal()
  {
    protected Object initialValue()
    {
      ThreadState state = new ThreadState(Thread.currentThread());

      // With -userThreads, a thread created by application code inherits its creator's container.
      ApplicationServerThreadLocal inherited = ApplicationServer.threadContextContainer;
      if (inherited != null && inherited.get() instanceof ContextContainer)
        state.contextContainer = (ContextContainer) inherited.get();

      return state;
    }
  };

  public ContextContainer contextContainer;
  public ApplicationServerTransaction transaction;
  /**
   * Timeout in milliseconds for transactions this thread begins; 0 means the server's.
   */
  public long transactionTimeout;
  public User user;
  /**
   * True while a run-as role user stands in front of the caller's own identity.
   */
  public boolean shieldedUser;
  public Thread thread;
  public int id;
  public Object waitingForResource;
  public String interruptMessage;
  public boolean inDataSourceSensitiveRegion;
  public ApplicationServerThread applicationThread;
  public RMICallHandler rmiHandler;
  public boolean justNotified;
  public ThreadState nextWaiter;
  /**
   * JCA local transactions begun on this thread and not yet ended.
   */
  public int connectorLocalTransactions;

  ThreadState(Thread thread)
  {
    this.thread = thread;
    if (thread instanceof ApplicationServerThread)
      applicationThread = (ApplicationServerThread) thread;

    synchronized (ThreadState.class)
    {
      id = ++nextId;
    }
  }

  public static ThreadState getCurrentState()
  {
    Thread thread = Thread.currentThread();

    if (thread instanceof ApplicationServerThread)
      return ((ApplicationServerThread) thread).state;

    return (ThreadState) states.get();
  }

  public ContextContainer getContextContainer()
  {
    return contextContainer;
  }

  /**
   * The caller; while a web request is served without one set, the request's user (the anonymous
   * user when nobody logged in).
   */
  public User getUser()
  {
    if (user == null && applicationThread != null)
    {
      HttpRequestHandler handler = applicationThread.httpHandler;

      if (handler != null && handler.request != null && handler.request.getApplication() != null)
        return handler.request.getUserPrincipalInternal();
    }

    return user;
  }

  /**
   * Where the current call comes from: the RMI client's connection, or the web request; null for
   * neither.
   */
  public AddressContainer getAddressContainer()
  {
    if (rmiHandler != null && rmiHandler.connection != null)
    {
      final RMIConnection connection = rmiHandler.connection;

      return new AddressContainer()
      {
        public InetAddress getInetAddress()
        {
          return connection.getRemoteAddress();
        }
      };
    }

    if (applicationThread != null && applicationThread.httpHandler != null)
      return applicationThread.httpHandler.request;

    return null;
  }

  public boolean hasConnectorLocalTransactions()
  {
    return connectorLocalTransactions > 0;
  }

  /**
   * Ends the work done for one call: a transaction still open on the thread is rolled back (a
   * component must complete the transactions it begins), and the caller, component and call are
   * forgotten. The application, if given, is told about the rollback.
   */
  public void reset(Application application)
  {
    if (transaction != null)
    {
      try
      {
        int status = transaction.getStatus();

        if (status == Status.STATUS_ACTIVE || status == Status.STATUS_MARKED_ROLLBACK)
        {
          transaction.rollback();
          if (application != null)
            application.log("A transaction left open on " + thread.getName() + " was rolled back");
        }
      }
      catch (Exception e)
      {
        if (application != null)
          application.log("Error rolling back a transaction left open on " + thread.getName(), e);
      }
      finally
      {
        transaction = null;
      }
    }

    contextContainer = null;
    user = null;
    shieldedUser = false;
    transactionTimeout = 0;
    rmiHandler = null;
    waitingForResource = null;
    interruptMessage = null;
    inDataSourceSensitiveRegion = false;
  }

  public String toString()
  {
    return id + ":" + thread.getName();
  }
}
