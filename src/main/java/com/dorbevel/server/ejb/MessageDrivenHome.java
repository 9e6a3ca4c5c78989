/*
 * Hosts one message-driven bean type. It checks the bean class, finds its JMS destination and
 * connection factory, and sets up one of three delivery paths: a message filter or listener thread
 * on the server's own queues, a message listener on its topics, or a set of OrionServerSessionPool
 * listener threads otherwise. Each delivered message becomes a MessageDrivenBeanInvocation, which
 * takes a bean from a stack-style instance pool through getInstance and gives it back through
 * releaseInstance or returnOrReuse. activeHandlers, the pool and a ring buffer of waiting
 * invocations are shared under poolLock, and maxInstances caps concurrent handlers by queuing the
 * excess. destroy waits for handlers to drain before removing pooled beans and closing JMS
 * resources, while a bean named by JEMMDBNANE skips all of this and drives a JEMServerExtension
 * instead.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.security.User;
import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationClientContext;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.RoleUser;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.administration.ApplicationResourceFinder;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.InvalidEJBAssemblyException;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;
import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.server.jem.JEMApplication;
import com.dorbevel.server.jem.JEMServerExtension;
import com.dorbevel.server.jms.DorbevelMessage;
import com.dorbevel.server.jms.LocalQueueConnection;
import com.dorbevel.server.jms.MessageFilter;
import com.dorbevel.server.jms.MessageSelector;
import com.dorbevel.server.jms.OrionServerSession;
import com.dorbevel.server.jms.OrionServerSessionPool;
import com.dorbevel.server.jms.ServerQueue;
import com.dorbevel.util.ClassUtils;
import com.dorbevel.util.ThreadPool;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.Principal;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import javax.ejb.EJBException;
import javax.ejb.EJBHome;
import javax.ejb.EJBLocalHome;
import javax.ejb.EJBLocalObject;
import javax.ejb.EJBObject;
import javax.ejb.MessageDrivenBean;
import javax.ejb.MessageDrivenContext;
import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.Topic;
import javax.jms.TopicConnection;
import javax.jms.TopicConnectionFactory;
import javax.jms.TopicSession;
import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.UserTransaction;

import oracle.jms.AQjmsException;
import oracle.jms.AQjmsOracleDebug;

/**
 * Acts as the bean's MessageDrivenContext and, depending on the delivery path, as its
 * MessageListener, MessageFilter or listener-thread Runnable. One home is given to every bean
 * instance it creates, so its mutable state is reached from many threads at once.
 */
public class MessageDrivenHome extends AbstractEJBContext
implements MessageDrivenContext, MessageListener, ContextContainer,
           MessageFilter, Runnable {

  protected EJBContainer      container;
  protected MessageDrivenBeanDescriptor descriptor;
  /**
   * No-arg public constructor of the bean class, checked and stored by the constructor;
   * getInstance uses it to build each new bean.
   */
  private Constructor              constructor;
  /**
   * Public no-arg ejbCreate, invoked on each new bean right after setMessageDrivenContext.
   */
  private Method                   ejbCreateMethod;

  /**
   * Bean name, compared case-insensitively, that switches the constructor, destroy and
   * removeUnusedCache over to the JEM server path.
   */
  public static final String JEMMDBNANE = "jemServerMdb";

  /**
   * Error number from the oracle.jms exception that the constructor tolerates when registering a
   * durable topic subscription.
   */
  public static final int ACTIVE_DURABLE_SUBS_EXIST = 230;
  private JEMServerExtension  jemServer;
  private EJBPackage ejbPackage;
  /**
   * Cleared by postInitializeJEMServer when an already deployed JEM server shares this one's data
   * source and databus; launchJEMThreads starts threads only while it is still true.
   */
  private boolean launchJEMThreads_flag = true;
  /**
   * Set by postInitializeJEMServer; destroyJEMServer returns without doing anything until it is
   * true.
   */
  private boolean jemServerInitialized = false;

  /**
   * Floor on pooled plus busy beans that removeUnusedCache keeps, and the number of beans created
   * up front by initializeDefaultInstances.
   */
  private int minimumInstances;
  /**
   * Earliest time reading at which removeUnusedCache does work again.
   */
  private long nextCacheCheckTime;
  
  /**
   * Zero turns instance caching off: released beans get ejbRemove instead of being pooled, and no
   * prefill happens. A negative value still pools and prefills but stops eviction. The constructor
   * replaces this initializer with the descriptor value.
   */
  private int cacheTimeout = 120;

  /**
   * Lowest poolCount seen since the last removeUnusedCache pass. The beans in slots below it
   * stayed idle for the whole interval, and only they may be evicted.
   */
  private int                      minimumPool;
  private int                      poolCount;
  /**
   * Stack of idle beans in slots 0 to poolCount-1; releaseInstance doubles the array when it is
   * full.
   */
  private MessageDrivenBean        pool[] = new MessageDrivenBean[10];
  /**
   * Held around every change to the pool, minimumPool, activeHandlers, the waiting ring buffer and
   * the session pool counter.
   */
  private Object                   poolLock = new Object();
  
  private Destination              destination;
  /**
   * Set only on the OrionJMS queue and topic paths. Left null on the OJMS path, which is how
   * destroy tells the paths apart.
   */
  private Connection               connection;
  private Session                  session;
  /**
   * Consumer read by run on the non-local queue path, drained by emptyQueue and closed by destroy.
   */
  private MessageConsumer          consumer;
  private ThreadPool               threadPool;
  /**
   * Invocations counted as running. onMessage raises it; releaseInstance, returnOrReuse,
   * decrementActiveHandlers and a failed dispatch lower it. Queued invocations are not counted on
   * their own: they take over the slot of the handler that hands them on.
   */
  protected int                    activeHandlers;
  /**
   * True when the container must start a transaction around onMessage. It selects transacted
   * sessions and the per-receive transaction in run.
   */
  protected boolean                startTX;
  protected Context                environmentContext;
  protected User                   runAsUser;
  /**
   * Set first in destroy. It ends listener loops and emptyQueue, and makes server-session or
   * uncapped deliveries fail in onMessage.
   */
  protected boolean                destroyed;
  /**
   * Latched once the application server reports it is initialized, so later messages skip that
   * check.
   */
  protected boolean                serverInitialized;
  /**
   * Cap on concurrent handlers for deliveries without a server session; zero or less means no cap.
   * It is also passed to each OrionServerSessionPool.
   */
  protected int                    maxInstances;
  /**
   * Compiled from the descriptor's selector only for local queues; process uses it to decline
   * messages that do not match.
   */
  protected MessageSelector        selector;
  /**
   * Ring buffer of invocations held back when maxInstances is reached. Start is the next entry to
   * take, end is the next free slot, and start equal to end means empty. Both indices stay zero
   * until the array is first created, so the emptiness checks never read a null array.
   */
  protected int waitingMessageStart;
  protected int waitingMessageEnd;
  protected MessageDrivenBeanInvocation waitingMessages[];
  
  /**
   * One pool per OJMS listener thread, null on the other paths; run takes the OJMS receive branch
   * when this is non-null.
   */
  OrionServerSessionPool[] serverSessionPoolList;
  OrionServerSession thisServerSession;
  /**
   * Number of OJMS listener threads and session pools, replaced from the descriptor in the
   * constructor.
   */
  int maxThreadInstances = 1;
  /**
   * Timeout given to each container-started transaction in run; the constructor replaces this
   * default with the descriptor value.
   */
  int txnTimeout = 60 * 60 * 24;

  /**
  * Which OJMS session pool we should use
  */
  int currentSessionPoolNumber = 0;

  /**
   * Defers a message that arrived before the application server finished starting. A pool thread
   * yields until the server is initialized, gives up if the server stops being alive, then latches
   * serverInitialized and delivers the message again through onMessage.
   */
  public void launchHandlerThread(final Message message) {
    final ApplicationServer server = container.getApplication().getServer();
    server.getThreadPool().launch(new Runnable() {
        public void run() {
          while (!server.isInitialized()) {
            if (!server.isAlive())
              return;
            Thread.yield();
          }
          // ok, now we really can create the handler
          serverInitialized = true;
          onMessage(message);
        }
      }
    );
  }

  /**
   * Listener entry used by the topic subscriber, process, emptyQueue and deferred deliveries. The
   * two-argument form declares Exception, which this signature cannot throw, so whatever it raises
   * is not passed on.
   */
  @Override
    public void onMessage(Message message) {
    try {
      onMessage(message, null);
    } catch (Exception e) {
    }
  }
  
  /**
   * Core dispatch: wraps the message in an invocation that runs as the run-as user when one is
   * set, or else as the current thread's user. It counts the invocation in activeHandlers, then
   * either runs it on this thread or launches it on the thread pool.
   */
  public void onMessage(Message message, OrionServerSession serversession) throws Exception {
    
    if (ApplicationServer.DEBUG)
      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                         "MessageDrivenHome::onMessage(): begin");
    
    // Until the server is initialized, the message goes to launchHandlerThread and this call
    // returns at once.
    if (!serverInitialized) {
      if (!container.getApplication().getServer().isInitialized()) {
        launchHandlerThread(message);
        return;
      }
      serverInitialized = true;
    }
    
    MessageDrivenBeanInvocation invocation = new MessageDrivenBeanInvocation(this, serversession, message, runAsUser == null ? ThreadState.getCurrentState().getUser() : runAsUser);
    
    // Only deliveries without a server session and with a positive maxInstances are capped. For
    // example, with maxInstances 2 and two handlers counted, a third message goes into the ring
    // buffer. It runs when a finishing handler's releaseInstance or returnOrReuse passes it the
    // slot.
    if ((serversession == null) && (maxInstances > 0)) {
      synchronized (poolLock) {
        if (activeHandlers >= maxInstances) {
          addQueuedMessage(invocation);
          return;
        }
        
        activeHandlers++;
      }
    } else {
      // This branch covers server-session deliveries and uncapped ones. Both are refused with a
      // JMSException once destroy has begun.
      synchronized (poolLock) {
        if (destroyed)
          throw new JMSException("MDB container is already destroyed");
        
        activeHandlers++;
        
        if (ApplicationServer.DEBUG) {
          System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                             "MessageDrivenHome::onMessage(): ++activeHandlers=" + activeHandlers);
        }
      }
    }
    
    try {
      if (ApplicationServer.DEBUG)
        System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                           "MessageDrivenHome::onMessage(): launching MessageDrivenBeanInvocation thread...");
      
      // A server session that does not migrate threads runs the invocation on the receiving
      // thread; every other delivery goes to the thread pool.
      if (serversession != null && !serversession.isMigrateThread()) {
        invocation.run();
        // Let this thread continue
        Thread.yield();
      } else {
        threadPool.launch(invocation);
        // Let this thread continue
        Thread.yield();
      }
    } catch (Throwable t) {
      // If dispatch throws, the count taken above is given back, and the error is logged rather
      // than rethrown.
      synchronized (poolLock) {
        activeHandlers--;
        
        if (ApplicationServer.DEBUG) {
          System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                             "MessageDrivenHome::onMessage(): --activeHandlers=" + activeHandlers);
        }
      }
      
      container.application.log("Error creating JMS handler for MessageDrivenBean", t);
    }
    
    if (ApplicationServer.DEBUG)
      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                         "MessageDrivenHome::onMessage(): end");

  }

    /**
     * Appends to the ring buffer with poolLock held by the caller. When the write wraps end onto
     * start the buffer is full, so it is doubled: slots before end stay put, the segment from
     * start moves up by the old length, and start moves with it. For example, at length 2 two adds
     * leave end wrapped to 0, equal to start 0. The new array has length 4, the entries move to
     * slots 2 and 3, start becomes 2 and end stays 0.
     */
    protected void addQueuedMessage(MessageDrivenBeanInvocation message) {
	if (waitingMessages == null) {
	    waitingMessages = new MessageDrivenBeanInvocation[2];
	    waitingMessages[waitingMessageEnd++] = message;
	} else {
	    waitingMessages[waitingMessageEnd++] = message;
	    if (waitingMessageEnd == waitingMessages.length)
		waitingMessageEnd = 0;
	    if (waitingMessageEnd == waitingMessageStart) {
		// The ring buffer is full: double its size
		MessageDrivenBeanInvocation[] newMessages = new MessageDrivenBeanInvocation[waitingMessages.length * 2];
		System.arraycopy(waitingMessages, 0, newMessages, 0, waitingMessageEnd);
		System.arraycopy(waitingMessages, waitingMessageStart,
				 newMessages, waitingMessageStart + waitingMessages.length, waitingMessages.length - waitingMessageStart);
		waitingMessageStart += waitingMessages.length;
		waitingMessages = newMessages;
	    }
	}
    }

    /**
     * Listener thread loop for the non-local OrionJMS queue and for each OJMS session pool. Each
     * received message is dispatched through onMessage together with the server session that
     * received it, or null. Any exception ends the loop and so the thread.
     */
    public void run() {
    
    if (ApplicationServer.DEBUG)
      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                         "MessageDrivenHome::run: ListenerThread; begin");
    
    ApplicationServerTransaction transaction = null;
    OrionServerSessionPool serverSessionPool = null;
    OrionServerSession serversession = null;
    ThreadState state = ThreadState.getCurrentState();
    int sessionPoolNumber = 0;
    
    try {
      while (true) {
        if (destroyed)
          break;
        
        transaction = null;
        serversession = null;
        state = ThreadState.getCurrentState();
        
        Message message = null;
        
        if (serverSessionPoolList != null) {
          if (ApplicationServer.DEBUG)
            System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                               "MessageDrivenHome::run: inside while loop; OJMS");
          
          // The pool index is drawn once per thread, so each thread launched by the constructor
          // serves its own pool: the first gets 0, the next 1, and so on.
          if (serverSessionPool == null) {
            sessionPoolNumber = getSessionPoolNumber();
            serverSessionPool = serverSessionPoolList[sessionPoolNumber];
          }

          // Set the context container to this bean.
          // Set thread's control information to this bean
          state.contextContainer = this;

          // Begin transaction if we have CMT
          if (startTX) {
            // With container-started transactions, a new transaction with txnTimeout is created
            // and bound to the thread state before the server session is taken. It is handed to
            // that session before the blocking receive.
            transaction = container.application.getServer().getTransactionManager().createTransaction(state);
            transaction.setTransactionTimeout(txnTimeout);
            state.transaction = transaction;

            if (ApplicationServer.DEBUG)
              System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                                 "MessageDrivenHome::run: CMT; created jta txn=" + state.transaction);
          }

          // A null session from the pool is treated as an error and ends this thread.
          serversession = (OrionServerSession) serverSessionPool.getServerSessionFull(null);

          if (serversession == null)
            throw new Exception("Could not find Server Session");
          
          if (startTX) {
            //Set the jta transaction in the server session
            serversession.setTransaction(transaction);
            if (ApplicationServer.DEBUG)
              System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                                 "MessageDrivenHome::run: CMT; set serversession txn");
          }

          if (ApplicationServer.DEBUG)
            System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                               "MessageDrivenHome::run: block on receive; <<<<<<<<<<<<<<<");
          
          // Blocks until a message arrives; a null result counts as a failure on this path.
          message = serversession.getConsumer().receive();

          if (message == null)
            throw new JMSException("JMS receive got error");
          
          if (ApplicationServer.DEBUG)
            System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                               "MessageDrivenHome::run: msg received    ; >>>>>>>>>>>>>>>");
          
          // After the receive, the transaction is suspended from this thread; the server session
          // keeps its own reference from setTransaction.
          if (state.transaction != null)
            container.application.getServer().getTransactionManager().suspend();
          
        } else {
          if (ApplicationServer.DEBUG)
            System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                               "MessageDrivenHome::run: OrionJMS");
          
          // On the OrionJMS path a null receive, which JMS returns once the consumer is closed,
          // ends the loop without an error.
          message = consumer.receive();
          if (message == null)
            break;
        }
        
        onMessage(message, serversession);
      }
    }
    catch(Exception exc) {
      
      if (ApplicationServer.DEBUG) {
        System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                           "MessageDrivenHome::run: exc ");
        
        exc.printStackTrace();
        
        if (exc instanceof JMSException) {
          JMSException jmsexc = (JMSException) exc;
          
          if (jmsexc.getLinkedException() != null)
            jmsexc.getLinkedException().printStackTrace();
        }
      }
      
      // Failures after destroy has begun are not logged.
      if (!destroyed)
        container.getApplication().log("Error listening to '" + destination + "'", exc);
      
      // Whatever the cause, a transaction still in the thread state is rolled back and the
      // thread's context is cleared. Rollback failures are only printed in debug mode.
      if (state.transaction != null) {
        if (ApplicationServer.DEBUG)
          System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                             "MessageDrivenHome::run: destroyed TRUE; rollback txn=" + state.transaction);

        try {
          state.transaction.rollback();
        } catch (Throwable thre) {
          if (ApplicationServer.DEBUG)
            System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                               "MessageDrivenHome::run: exc=" + thre.getMessage());
        }
      }
      state.transaction = null;
      state.contextContainer = null;
    }
    
    if (ApplicationServer.DEBUG)
      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                         "MessageDrivenHome::run: end");
    
  }

  /**
   * MessageFilter hook for the server's local queue. It returns false without dispatching when the
   * selector rejects the message, and otherwise dispatches it and returns true.
   */
  public boolean process(Message message) {
      if (selector != null && !selector.isSelected((DorbevelMessage)message))
	  return false;
      onMessage(message);
      return true;
  }

  /**
   * Fills the instance pool with minimumInstances beans on a pool thread, once the application has
   * initialized.
   */
  protected void initializeDefaultInstances() {
	  container.getApplication().getServer().getThreadPool().launch(new Runnable() {
			  @Override
			  public void run() {
          if (ApplicationServer.DEBUG)
            System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                               "MessageDrivenHome::initializeDefaultInstances(): begin/end");

				  try {
					  // Polls every 100 ms until the application is initialized, and abandons the
					  // fill if the application is destroyed meanwhile.
					  while (!container.getApplication().isInitialized()) {
						  if (container.getApplication().isDestroyed())
							  return;
						  Thread.sleep(100);
					  }

					  if (cacheTimeout== 0)
						  return;

					  // All beans are created before any is released. Releasing each one at once
					  // would let getInstance pop the same bean back, leaving only one bean in the
					  // pool.
					  MessageDrivenBean[] beans = new MessageDrivenBean[minimumInstances];
					  ThreadState state = ThreadState.getCurrentState();
					  ContextContainer previousContainer = state.contextContainer;
					  // ejbCreate of each new bean runs with this home as the thread's context
					  // container; the previous container comes back in finally.
					  state.contextContainer = MessageDrivenHome.this;
					  try {
						  for (int i=0; i<beans.length; i++)
							  beans[i] = getInstance();
						  for (int i=0; i<beans.length; i++) {
							  MessageDrivenBeanInvocation queued;
							  // A queued invocation returned by releaseInstance is counted and
							  // launched. The same bean is then offered again, until it finally
							  // lands in the pool.
							  while ((queued = releaseInstance(beans[i])) != null) {
								  synchronized (poolLock) {
									  activeHandlers++;
								  }
								  threadPool.launch(queued);
							  }
						  }
					  } catch (InstantiationException e) {
						  getContainer().getApplication().log("Error in MessageDrivenBean '"+descriptor.getName()+"': "+e, e);
					  } catch (IllegalAccessException e) {
						  getContainer().getApplication().log("Error in MessageDrivenBean '"+descriptor.getName()+"': "+e, e);
					  } catch (InvocationTargetException e) {
						  getContainer().getApplication().log("Error in MessageDrivenBean '"+descriptor.getName()+"': "+e, e);
					  } finally {
						  state.contextContainer = previousContainer;
					  }
				  } catch (InterruptedException e) {
            // ignore
          }
			  }
		  });
  }

  /**
   * Takes a bean instance from the instance cache, or creates and
   * initializes a new one if the cache is empty.
   *
   * @return the bean instance
   * @exception InstantiationException if the bean could not be created
   * @exception IllegalAccessException if the bean constructor or ejbCreate
   *            could not be accessed
   * @exception InvocationTargetException if the bean constructor or
   *            ejbCreate threw an exception
   */
  public MessageDrivenBean getInstance() throws InstantiationException,
                                                IllegalAccessException,
                                                InvocationTargetException {

    if (ApplicationServer.DEBUG)
      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                         "MessageDrivenHome::getInstance(): begin");
    
    // Pops the most recently released bean and lowers minimumPool to the new count if it dropped
    // below it. An empty pool resets minimumPool to 0, so no bean counts as idle for this
    // interval.
    synchronized (poolLock) {
      if (poolCount > 0) {
        if (ApplicationServer.DEBUG)
          System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                             "MessageDrivenHome::getInstance: found MDB instance from pool");
        
        MessageDrivenBean bean = pool[--poolCount];
        pool[poolCount] = null;
        
        if (poolCount < minimumPool)
          minimumPool = poolCount;
        return bean;
      } else {
        minimumPool = 0;
      }
      // poll for a new bean
      Thread.yield();
      // A bean released during the yield is taken by calling this method again. The monitor is
      // reentrant, so the nested synchronized block does not block.
      if (poolCount > 0)
        return getInstance();
    }
    
    if (ApplicationServer.DEBUG)
      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                         "MessageDrivenHome::getInstance: before creating new MDB instance");
    
    // Otherwise a new bean is built outside the lock: constructor, then this context, then
    // ejbCreate. Exceptions thrown by the constructor or by ejbCreate reach the caller wrapped in
    // InvocationTargetException.
    MessageDrivenBean bean = (MessageDrivenBean)constructor.newInstance();

    bean.setMessageDrivenContext(this);
    ejbCreateMethod.invoke(bean);
    
    if (ApplicationServer.DEBUG)
      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                         "MessageDrivenHome::getInstance: after  creating new MDB instance; bean=" + bean);
    
    return bean;
  }


  /**
   * If no waiting messages exist, stores the bean back into the instance
   * cache (or removes it when caching is disabled). If a message has been
   * queued up, then returns it for reuse.
   *
   * @param bean the bean to return.
   * @return the message to reuse with that bean
   */
  public MessageDrivenBeanInvocation releaseInstance(MessageDrivenBean bean) {
      if (ApplicationServer.DEBUG)
        System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                           "MessageDrivenHome::releaseInstance: begin; releasing bean=" + bean);
      // With caching off, a waiting invocation takes over the handler slot and is returned without
      // changing the count. If nothing is waiting, the bean gets ejbRemove, whose failure is only
      // logged, and the count drops.
      if (cacheTimeout == 0) {
        if (ApplicationServer.DEBUG)
          System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                             "MessageDrivenHome::releaseInstance: cacheTimeout == 0; call ejbRemove");
        synchronized (poolLock) {
	    if (waitingMessageEnd != waitingMessageStart) {
		MessageDrivenBeanInvocation message = waitingMessages[waitingMessageStart++];
		if (waitingMessageStart >= waitingMessages.length)
		    waitingMessageStart = 0;
		return message;
	    }
	}
	  try {
	      bean.ejbRemove();
	  } catch (Throwable t) {
	      container.getApplication().log("Error in ejbRemove() for MessageDrivenBean '"+descriptor.getName()+"':", t);
	  }
        synchronized (poolLock) {
	    // The count is never taken below zero here.
	    if (activeHandlers > 0)
		activeHandlers--;
          if (ApplicationServer.DEBUG)
            System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                               "MessageDrivenHome::releaseInstance(): #1:: --activeHandlers=" + activeHandlers);
        }
	  return null;
      }


      if (ApplicationServer.DEBUG)
        System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                           "MessageDrivenHome::releaseInstance: cacheTimeout != 0; put in beanPool");
      synchronized (poolLock) {
	  // With caching on, a waiting invocation is again preferred; the bean is then not pooled and
	  // the slot passes to the returned invocation.
	  if (waitingMessageEnd != waitingMessageStart) {
	      MessageDrivenBeanInvocation message = waitingMessages[waitingMessageStart++];
	      if (waitingMessageStart >= waitingMessages.length)
		  waitingMessageStart = 0;
	      return message;
	  }
	  // Resize the array pool if necessary
          if (poolCount >= pool.length) {
            // Doubling keeps pushes cheap on average; for example, a full pool of 10 grows to 20.
            MessageDrivenBean[] newPool
              = new MessageDrivenBean[pool.length*2];
            System.arraycopy(pool, 0, newPool, 0, pool.length);
            pool = newPool;
	  }

	  pool[poolCount++] = bean;
	  if (activeHandlers > 0)
	      activeHandlers--;

        if (ApplicationServer.DEBUG)
          System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                             "MessageDrivenHome::releaseInstance(): #2:: --activeHandlers=" + activeHandlers);
    }
    return null;
  }


  /**
   * Entry point for server session pool threads to
   * return. This will decrement the number of active handlers and bump
   * another handler up if one exists.
   */
  public void returnOrReuse() {
    
    if (ApplicationServer.DEBUG)
      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                         "MessageDrivenHome::returnOrReuse: begin");
    
    MessageDrivenBeanInvocation invocation = null;
    
    // Server-session handlers end here. A waiting invocation inherits the slot and runs on the
    // calling thread, so activeHandlers drops only when nothing is waiting.
    synchronized (poolLock) {
      if (waitingMessageStart != waitingMessageEnd) {
        invocation = waitingMessages[waitingMessageStart++];
        if (waitingMessageStart >= waitingMessages.length)
          waitingMessageStart = 0;
      } else {
        activeHandlers--;
      }
      if (ApplicationServer.DEBUG)
        System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                           "MessageDrivenHome::returnOrReuse(): activeHandlers=" + activeHandlers);
    }
    // The queued invocation runs after poolLock is released, so its work does not hold the lock.
    if (invocation != null)
      invocation.run();
  }


  /**
   * Removes bean objects from the cache if the minimum number of beans
   * in the cache has been reached
   */
  public void removeUnusedCache() {

      // Evicts idle beans at most once per cacheTimeout interval, down to the minimumInstances
      // floor; the JEM bean keeps no instance pool and is skipped.
      if (descriptor.getName().equalsIgnoreCase(JEMMDBNANE))
	  return;

      // A cacheTimeout of zero or less turns eviction off.
      if (cacheTimeout <= 0) return;

      long             currentTime = HttpDateFormat.currentTimeMillis();

      if (currentTime <= nextCacheCheckTime) return;

      List        removeBeansList = null;

      // The next pass is scheduled by adding cacheTimeout to the current time reading.
      nextCacheCheckTime = currentTime + cacheTimeout;

      synchronized(poolLock) {
	  if (minimumPool > 0) {
	      // Walks down from the highest idle slot. Each evicted slot is refilled from the top of
	      // the stack, so the pooled beans stay contiguous.
	      for (int i = minimumPool - 1; i >= 0; i--) {
		  // Keeps at least minimumInstances beans, pooled and busy together. Example: poolCount 5,
		  // minimumPool 3, minimumInstances 3, activeHandlers 0. Slots 2 and 1 are evicted, the
		  // count falls 5, 4, 3, and slot 0 is kept. With minimumInstances 0 every idle bean is
		  // evicted.
		  if (minimumInstances > 0 
		      && (poolCount + activeHandlers) <= minimumInstances) {
		      continue;
		  }
		  
		  if (removeBeansList == null) {
		      removeBeansList = new LinkedList();
		  }
		  // Null slots are compacted away without an ejbRemove call.
		  if (pool[i] != null) {
                    if (ApplicationServer.DEBUG)
                      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                                         "MessageDrivenHome::removeUnusedCache:" +
					   "adding bean instance for removal");

		      removeBeansList.add(pool[i]);
		  }
		  pool[i] = pool[--poolCount];
		  pool[poolCount] = null;
	      }
	  }
	  // The low-water mark restarts at the current count for the next interval.
	  minimumPool = poolCount;
      }

      // ejbRemove runs outside poolLock, so bean callbacks cannot hold up handlers waiting for the
      // lock. A failure is logged, and the remaining beans are still removed.
      if (removeBeansList != null) {
	  ListIterator    liter = removeBeansList.listIterator(0);
	  int	      	    ii = 0;

	  while (liter.hasNext()) {
	      try {
		  MessageDrivenBean	     bean;
		  bean = (MessageDrivenBean) liter.next();
                  if (ApplicationServer.DEBUG)
                    System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                                       "MessageDrivenHome::removeUnusedCache:" +
				       "before calling bean.ejbRemove");

		  bean.ejbRemove();

                  if (ApplicationServer.DEBUG)
                    System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                                       "MessageDrivenHome::removeUnusedCache:" +
				       "after calling bean.ejbRemove");
	      } catch (Throwable t) {
                if (ApplicationServer.DEBUG) {
                  System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                                     "MessageDrivenHome::removeUnusedCache: exc ");
                  t.printStackTrace();
                }
		  container.getApplication().log("removeUnusedCache:: Error in ejbRemove() of MessageDrivenBean '"+descriptor.getName()+"':", t);
	      }
	      ii = ii + 1;
	  }
      }
  }


  /**
   * Decrement the number of active handlers
   */
  void decrementActiveHandlers() {
    // Gives back a handler slot without returning a bean; the count never goes below zero.
    synchronized (poolLock) {
      if (activeHandlers > 0)
        activeHandlers--;
      
      if (ApplicationServer.DEBUG)
        System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                           "MessageDrivenHome::decrementActiveHandlers(): activeHandlers=" + activeHandlers);
    }
  }


  /**
   * Returns the next OJMS session pool number for a listener thread.
   */
  int getSessionPoolNumber() {
    
    if (ApplicationServer.DEBUG)
      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			 "MessageDrivenHome::getSessionPoolNumber: ret currentSessionPoolNumber=" +
			 currentSessionPoolNumber);

    // Returns the current counter and advances it under poolLock, so concurrent listener threads
    // get distinct indices.
    synchronized (poolLock) {
      return currentSessionPoolNumber++;
    }
  }


  

  /**
   * Shuts the home down in order: mark it destroyed, mark the session pools, wait for handlers,
   * remove pooled beans, then unregister or close the JMS resources.
   */
  public void destroy() {
      
      if (ApplicationServer.DEBUG)
        System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                           "MessageDrivenHome::destroy(): begin");
      
    // Setting destroyed under poolLock means any server-session or uncapped delivery that reaches
    // onMessage's lock afterwards fails.
    synchronized (poolLock) {
      destroyed = true;
    }
    
    // The JEM bean has no pool or JMS resources of its own, so only its JEM server is torn down.
    if (descriptor.getName().equalsIgnoreCase(JEMMDBNANE))  {
      destroyJEMServer();
      return;
    }

    // Session pools are only marked before the wait; they are destroyed at the end, after the
    // pooled beans are removed.
    if (serverSessionPoolList != null) {
      // first mark all the server session pools as destroyed
      markDestroyedServerSessionPoolList();
    }
    
    // Waits until activeHandlers reaches zero, doubling the pause each round. Because the doubling
    // happens before the first sleep, the pauses are 1 s, 2 s, 4 s and so on.
    long sleepTime = 500;
    
    while (true) {
      if (activeHandlers <= 0) {
        
        synchronized (poolLock) {
          if (ApplicationServer.DEBUG)
            System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                               "MessageDrivenHome::destroy(): activeHandlers=" + activeHandlers);
          
          // The unlocked read is confirmed under poolLock. If a handler started in between,
          // continue goes back to the check.
          if (activeHandlers > 0)
            continue;
        }
        
        break;
      }
      
      sleepTime *= 2;
      
      try {
        Thread.sleep(sleepTime);
      } catch (InterruptedException e) {

        if (ApplicationServer.DEBUG)
          System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                             "MessageDrivenHome::destroy(): sleep interrupted; exc=" + e.getMessage());

        // ignore
      }
    }
    
    if (ApplicationServer.DEBUG)
      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                         "MessageDrivenHome::destroy(): started...");
    
    ThreadState state = ThreadState.getCurrentState();
    
    try {
      state.contextContainer = this;
      
      // Every pooled bean gets ejbRemove with this home as the context container; a failing bean
      // is logged and the rest are still removed.
      synchronized (poolLock) {
        while (poolCount > 0) {
          --poolCount;
          
          try {
            pool[poolCount].ejbRemove();
          } catch (Throwable t) {
            container.application.log("Error in " +
                                      descriptor.getName() +
                                      " MessageDrivenBean ejbRemove(): " + t, t);
          }
          pool[poolCount] = null;
        }
      }
    } finally {
      state.contextContainer = null;
    }
    
    try {
      // A local queue connection first drops this home as a message filter. Then consumer, session
      // and connection are closed in that order; with no connection, the OJMS pools are destroyed
      // instead.
      if (connection != null &&
	  connection instanceof LocalQueueConnection &&
	  destination instanceof Queue)
	((LocalQueueConnection)connection).remove((Queue)destination, this);

      if (connection != null) {
        if (ApplicationServer.DEBUG)
          System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                             "MessageDrivenHome::destroy(): OrionJMS");
        
        consumer.close();
        session.close();
        connection.close();
      } else {
        if (ApplicationServer.DEBUG)
          System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                             "MessageDrivenHome::destroy(): OJMS");
        
        if (serverSessionPoolList != null) {
          destroyServerSessionPoolList();
        }
      }
    } catch (JMSException e) {
      container.application.log("Error closing JMS connection for MessageDrivenBean: " + e, e);
    }
    
    if (ApplicationServer.DEBUG) 
      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                         "MessageDrivenHome::destroy(): end");
  }

  /**
   * Destroys each OJMS session pool; the array was sized to maxThreadInstances in the constructor.
   */
  protected void destroyServerSessionPoolList() {
    
    if (ApplicationServer.DEBUG)
      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                         "MessageDrivenHome::destroyServerSessionPoolList(): begin");
    
    for (int kk = 0; kk < maxThreadInstances ; kk++) {
      serverSessionPoolList[kk].destroy();
    }
    
    if (ApplicationServer.DEBUG)
      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                         "MessageDrivenHome::destroyServerSessionPoolList(): end");
  }

  /**
   * Marks each OJMS session pool destroyed without releasing it; destroyServerSessionPoolList does
   * that later.
   */
  protected void markDestroyedServerSessionPoolList() {
    
    if (ApplicationServer.DEBUG)
      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                         "MessageDrivenHome::markDestroyedServerSessionPoolList(): begin");
    
    for (int kk = 0; kk < maxThreadInstances ; kk++) {
      serverSessionPoolList[kk].markDestroyed();
    }
    
    if (ApplicationServer.DEBUG)
      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                         "MessageDrivenHome::markDestroyedServerSessionPoolList(): end");
  }

  /**
   * Drains messages already sitting on the local server queue, on a pool thread. Each receive
   * waits 1 ms, and a null result, destroy or a JMSException ends the drain.
   */
  protected void emptyQueue(final ServerQueue serverQueue) {
    container.getApplication().getServer().getThreadPool().launch(new Runnable() {
      @Override
            public void run() {
        try {
	  while (!destroyed && !serverQueue.getMessages().isEmpty()) {
	    while (!destroyed) {
	      Message message = consumer.receive(1);
	      if (message == null)
		return;
	      onMessage(message);
	    }
	  }
        } catch (JMSException e) {
          // nothing todo
        }
      }
	});
  };


  // constructor /////////////////////////////////////////////////////////////

    public MessageDrivenHome(EJBContainer container, EJBPackage pkg, MessageDrivenBeanDescriptor descriptor)
  throws InstantiationException
  {
      if (ApplicationServer.DEBUG)
        System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                           "MessageDrivenHome(): begin; this=" + this);

      thisServerSession = null;

      // Builds the home in stages. It reads limits from the descriptor, resolves the run-as role,
      // then takes the JEM path or checks the bean class, decides on transactions, finds the
      // destination and factory, and starts one of the three delivery paths. The thread's context
      // container is switched to this home during lookups and restored in the finally.
      ContextContainer    priorContainer = null;
      boolean             changedContainer = false;
      ThreadState         threadState = ThreadState.getCurrentState();

      try {
       try {
	  this.container = container;
	  this.ejbPackage = pkg;
	  this.descriptor = descriptor;
	  // These five values are read from the descriptor before anything else, replacing the field
	  // initializers.
	  this.maxInstances = descriptor.getMaxInstances();
	  this.minimumInstances = descriptor.getMinInstances();
	  this.cacheTimeout = descriptor.getCacheTimeout();
	  this.maxThreadInstances = descriptor.getLsnrThreads();
	  this.txnTimeout = descriptor.getTxnTimeout();

	  // A run-as identity must name a security role of the bean's package. That role, wrapped as a
	  // RoleUser, becomes the user each invocation runs as.
	  if (this.descriptor.getSecurityIdentity() != null &&
	      this.descriptor.getSecurityIdentity().getSpecifiedIdentity() != null) {
	      SecurityRole runAsRole = descriptor.getPackage().getSecurityRole(descriptor.getSecurityIdentity().getSpecifiedIdentity());
	      if (runAsRole == null) {
		  throw new InvalidEJBAssemblyException("No role named '"+descriptor.getSecurityIdentity().getSpecifiedIdentity()+"' as specified in security-identity found in "+descriptor.getPackage(), "21.3.4");
	      }

	      runAsUser = new com.dorbevel.server.RoleUser(runAsRole);
	  }

	threadPool = container.getApplication().getServer().getThreadPool();

        // The JEM bean stops here after creating its JEM server. Returning skips the class checks,
        // JMS setup and the instance prefill below.
        if (descriptor.getName().equalsIgnoreCase(JEMMDBNANE) ) {
          if (ApplicationServer.DEBUG)
            getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                                                "MessageDrivenHome(): JEMMDB");

	  initializeJEMServer();
          return;
        }

	// Debug mode also turns on tracing in the oracle.jms library.
	if (ApplicationServer.DEBUG) {
	    AQjmsOracleDebug.DEBUG = true;
	    AQjmsOracleDebug.setTraceLevel(5);
	}
	  try {
	      // The bean class must have a public no-arg constructor, implement MessageDrivenBean and
	      // MessageListener, be public, and be neither abstract nor final.
	      constructor = this.descriptor.getEJBClass().getConstructor(ClassUtils.CLASS_NOARGS);
	  } catch (NoSuchMethodException e) {
	      throw new InvalidEJBAssemblyException("Invalid MessageDrivenBean: "+this.descriptor.getEJBClassName()+", lacks an empty constructor", "15.7.2");
	  }
          // The interface classes are loaded through classForName on first use, stored in the
          // static fields and reused afterwards.
          if (!(messageDrivenBeanClass != null ? messageDrivenBeanClass : (messageDrivenBeanClass = classForName("javax.ejb.MessageDrivenBean"))).isAssignableFrom(this.descriptor.getEJBClass()))
	      throw new InvalidEJBAssemblyException("ejb-class of message-driven bean '"+descriptor.getName()+"' does not implement javax.ejb.MessageDrivenBean", "15.7.2");
          if (!(messageListenerClass != null ? messageListenerClass : (messageListenerClass = classForName("javax.jms.MessageListener"))).isAssignableFrom(this.descriptor.getEJBClass()))
	      throw new InvalidEJBAssemblyException("ejb-class of message-driven bean '"+descriptor.getName()+"' does not implement javax.jms.MessageListener", "15.7.2");

	  if (!Modifier.isPublic(this.descriptor.getEJBClass().getModifiers()))
	      throw new InvalidEJBAssemblyException("ejb-class of message-driven bean '"+descriptor.getName()+"' must be declared public", "15.7.2");
	  if (Modifier.isAbstract(this.descriptor.getEJBClass().getModifiers()))
	      throw new InvalidEJBAssemblyException("ejb-class of message-driven bean '"+descriptor.getName()+"' must not be declared abstract", "15.7.2");
	  if (Modifier.isFinal(this.descriptor.getEJBClass().getModifiers()))
	      throw new InvalidEJBAssemblyException("ejb-class of message-driven bean '"+descriptor.getName()+"' must not be declared final", "15.7.2");
	      // A transaction declared on onMessage together with a bean-managed descriptor fails
	      // deployment with InstantiationException rather than an assembly error.
	      try {
		  // 1: the container starts a transaction for onMessage
		  startTX = (this.descriptor.getPackage().getTransactionType(descriptor.getName(), this.descriptor.getEJBClass().getMethod("onMessage", messageClass != null ? messageClass : (messageClass = classForName("javax.jms.Message"))), false, false) == 1);
	      // 1: bean-managed transactions
	      if (startTX && this.descriptor.getTransactionType() == 1)
		  throw new InstantiationException("message-driven bean '"+descriptor.getName()+"' declared with bean managed transaction but onMessage method has transaction declaration in the assembly descriptor");
	      } catch (NoSuchMethodException e) {
		  // no onMessage(Message) method: leave startTX unset
	      }
	      try {
		  ejbCreateMethod = this.descriptor.getEJBClass().getMethod("ejbCreate", ClassUtils.CLASS_NOARGS);
	      } catch (NoSuchMethodException e) {
		  throw new InvalidEJBAssemblyException("Invalid MessageDrivenBean: "+this.descriptor.getEJBClassName()+", lacks a noarg ejbCreate method", "15.7.2");
	      }

	      // From here on, lookups run with this home as the thread's context container; the flag
	      // tells the finally to restore the previous one.
	      priorContainer = threadState.contextContainer;
	      threadState.contextContainer = this;
	      changedContainer = true;

		  String locname = descriptor.getDestinationLocation();
		  Destination curdest = null;
		  
		  // An explicit destination-location is looked up directly. A missing name, any other
		  // naming error or a non-Destination object fails deployment.
		  if (descriptor.getDestinationLocation() != null)
		  {
		      try {
                        if (ApplicationServer.DEBUG)
                          System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                                             "MessageDrivenHome(): lookup-1 destination location=" + locname);

			  curdest = (Destination) container.getApplication().getContext().lookup(descriptor.getDestinationLocation());
		      } catch (NameNotFoundException e) {
                        if (ApplicationServer.DEBUG) {
                          System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                                             "MessageDrivenHome(): NameNotFoundException=" + e.getMessage());
                          e.printStackTrace();
                        }
			  throw new InstantiationException("No javax.jms.Destination found at the specified destination-location ("+descriptor.getDestinationLocation()+") for MessageDrivenBean "+descriptor.getName());
		      } catch (NamingException e) {
			  throw new InstantiationException("Error looking up javax.jms.Destination at the specified destination-location ("+descriptor.getDestinationLocation()+") for MessageDrivenBean "+descriptor.getName()+": "+e.getMessage());
		      } catch (ClassCastException e) {
			  throw new InstantiationException("Namespace location javax.jms.Destination ("+descriptor.getDestinationLocation()+") for MessageDrivenBean "+descriptor.getName()+" did not contain a javax.jms.Destination: "+e.getMessage());
		      }
		  }
		  
                  // Without a declared type, the destination is treated as a Queue.
                  String destinationType = descriptor.getDestinationType();

		  if (destinationType == null)
		      destinationType = "javax.jms.Queue";
		  
		  // With no explicit location, ApplicationResourceFinder picks one for the type. If it
		  // finds no Queue and no type was declared, a Topic is tried and the type becomes Topic;
		  // a declared type gets no such fallback.
		  if (curdest == null) {
		      // find the destination dynamically
                    if (ApplicationServer.DEBUG)
                      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                                         "MessageDrivenHome(): construct destination location");

		      String dest_xa = null;
		      try {
			  dest_xa = new ApplicationResourceFinder(container.application).getLocation("MessageDrivenBean "+descriptor.getDisplayName(), destinationType);
		      }
		      catch (InstantiationException excp) {
			  if (descriptor.getDestinationType() != null)
			      throw excp;
			  dest_xa = new ApplicationResourceFinder(container.application).getLocation("MessageDrivenBean "+descriptor.getDisplayName(), "javax.jms.Topic");
			  destinationType = "javax.jms.Topic";
		      }
		      locname = dest_xa;
		      try {
                        if (ApplicationServer.DEBUG)
                          System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                                             "MessageDrivenHome(): lookup-2 destination location=" + locname);

			  curdest = (Destination) container.getApplication().getContext().lookup(dest_xa);
		      } catch (NameNotFoundException e) {
			  throw new InstantiationException("No javax.jms.Destination found at the specified destination-location ("+dest_xa+") for MessageDrivenBean "+descriptor.getName());
		      } catch (NamingException e) {
			  throw new InstantiationException("Error looking up javax.jms.Destination at the specified destination-location ("+descriptor.getDestinationLocation()+") for MessageDrivenBean "+descriptor.getName()+": "+e.getMessage());
		      } catch (ClassCastException e) {
			  throw new InstantiationException("Namespace location javax.jms.Destination ("+descriptor.getDestinationLocation()+") for MessageDrivenBean "+descriptor.getName()+" did not contain a javax.jms.Destination: "+e.getMessage());
		      }
		  }

		  destination = curdest;

		  // Without an explicit factory location, the finder picks a QueueConnectionFactory for
		  // queues and a TopicConnectionFactory otherwise. The factory kind must then match the
		  // destination type.
		  String cflocname = descriptor.getConnectionFactoryLocation();

		  if (cflocname == null) {
                    if (ApplicationServer.DEBUG)
                      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                                         "MessageDrivenHome(): !factoryLocation; construct one");

		      cflocname = new ApplicationResourceFinder(container.application).getLocation("MessageDrivenBean "+descriptor.getDisplayName(), destinationType.equals("javax.jms.Queue") ? "javax.jms.QueueConnectionFactory" : "javax.jms.TopicConnectionFactory");
		  }

		  ConnectionFactory connfact = null;
		  try {
                    if (ApplicationServer.DEBUG)
                      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                                         "MessageDrivenHome(): factoryLocation=" + cflocname);

		      connfact = (ConnectionFactory) container.getApplication().getContext().lookup(cflocname);
		  } catch (NameNotFoundException e) {
		      throw new InstantiationException("No javax.jms.ConnectionFactory found at the specified connection-factory-location ("+cflocname+") for MessageDrivenBean "+descriptor.getName());
		  } catch (NamingException e) {
		      throw new InstantiationException("Error looking up javax.jms.ConnectionFactory at the specified destination-location ("+cflocname+") for MessageDrivenBean "+descriptor.getName()+": "+e.getMessage());
		  } catch (ClassCastException e) {
		      throw new InstantiationException("Namespace location javax.jms.ConnectionFactory ("+cflocname+") for MessageDrivenBean "+descriptor.getName()+" did not contain a javax.jms.ConnectionFactory: "+e.getMessage());
		  }
		  if (destinationType.equals("javax.jms.Queue") && !(connfact instanceof QueueConnectionFactory))
		      throw new InstantiationException("Destination and Connection mismatch for MessageDrivenBean "+descriptor.getName()+": they must either both be Topic or both be Queue");
		  if (destinationType.equals("javax.jms.Topic") && !(connfact instanceof TopicConnectionFactory))
		      throw new InstantiationException("Destination and Connection mismatch for MessageDrivenBean "+descriptor.getName()+": they must either both be Topic or both be Queue");
		  try {
                    if (ApplicationServer.DEBUG) {
                      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                                         "MessageDrivenHome(): JMS info::");
                      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                                         "\n\t|  factoryLocation     =" + cflocname +
                                         "\n\t|  destinationLocation =" + locname +
                                         "\n\t|  factoryClassName    =" + connfact.getClass().getName() +
                                         "\n\t|  destinationClassName=" + destination.getClass().getName() +
                                         "\n\t|  destinationType     =" + destinationType);
                    }

		    // The server's own queue factories, recognised by class name, get a direct queue
		    // connection. The session is transacted when startTX is set, and the receiver applies
		    // the descriptor's message selector.
		    if (connfact instanceof QueueConnectionFactory
			&& destination instanceof Queue
			&& destinationType.equalsIgnoreCase("javax.jms.Queue")
			&& (connfact.getClass().getName().equals("com.dorbevel.server.jms.DorbevelQueueConnectionFactory")
			    || connfact.getClass().getName().equals("com.dorbevel.server.jms.DorbevelXAQueueConnectionFactory"))) {
                                     if (ApplicationServer.DEBUG)
                                       System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                                                          "MessageDrivenHome(): OrionJMS, Queue");


		      QueueConnection qconnection
			  = ((QueueConnectionFactory)
			     connfact).createQueueConnection();

		      connection = qconnection;

		      QueueSession session = null;

		      if (startTX)
			  session = qconnection.createQueueSession(true, descriptor.getAcknowledgeMode());
		      else
			  session = qconnection.createQueueSession(false, descriptor.getAcknowledgeMode());

		      this.session = session;
		      consumer = session.createReceiver((Queue)destination, descriptor.getMessageSelector());
		      connection.start();

		      // A local queue connection pushes messages to this home's process method as a
		      // message filter. Any backlog already on the server queue, created if missing, is
		      // drained by emptyQueue.
		      if (connection instanceof LocalQueueConnection &&
			  destination instanceof Queue)
		      {
                                      if (ApplicationServer.DEBUG)
                                        System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                                                           "MessageDrivenHome(): OrionJMS, Local Queue");


			  // Message Selector?
			  String sel = descriptor.getMessageSelector();

			  if (sel != null)
			      selector = MessageSelector.getSelector(sel);

			  ((LocalQueueConnection) connection).addMessageFilter((Queue) destination, this);

		      	// Check the local queue for pending messages
			  String qname = ((Queue)destination).getQueueName();
			  ServerQueue sq =
			      ((LocalQueueConnection) connection).getServer().getQueue(qname);
			  if (sq == null) {
			      sq = ((LocalQueueConnection) connection).getServer().createQueue(qname);
			  }

		      	if (!sq.getMessages().isEmpty())
		            emptyQueue(sq);
		      }
		      else
		      {
			  if (ApplicationServer.DEBUG)
			    System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			    "MessageDrivenHome(): OrionJMS, Queue");

			  // Any other queue connection on this path is read by a single listener thread
			  // running run.
			  threadPool.launch(this);
		      }
		  } else if (connfact instanceof TopicConnectionFactory
			&& destination instanceof Topic
			&& destinationType.equalsIgnoreCase("javax.jms.Topic")
			&& (connfact.getClass().getName().equals("com.dorbevel.server.jms.DorbevelTopicConnectionFactory")
			    || connfact.getClass().getName().equals("com.dorbevel.server.jms.DorbevelXATopicConnectionFactory"))) {
			  // The server's own topic factories get a subscriber with noLocal false, durable
			  // under the descriptor's subscription name when configured. Messages then reach
			  // onMessage through the subscriber's listener.
			  if (ApplicationServer.DEBUG)
			    System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			      "MessageDrivenHome(): OrionJMS, Topic");

			  TopicConnection tconnection =  ((TopicConnectionFactory) connfact).createTopicConnection();

			  connection = tconnection;

			  TopicSession session = null;

			  if (startTX)
			    session = tconnection.createTopicSession(true,
					descriptor.getAcknowledgeMode());
			  else
			  {
			    session = tconnection.createTopicSession(false,
					descriptor.getAcknowledgeMode());
			  }
			  this.session = session;

			  if (descriptor.isDurable())
			    consumer = session.createDurableSubscriber((Topic) destination,
				descriptor.getSubscriptionName(),
				descriptor.getMessageSelector(), false);
			  else
			    consumer = session.createSubscriber((Topic) destination,
				descriptor.getMessageSelector(), false);
			  connection.start();
			  consumer.setMessageListener(this);
		  } else {

        if (ApplicationServer.DEBUG)
          System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                             "MessageDrivenHome(): OJMS setup");

			  // Every other factory takes the OJMS path. The type must be Queue or Topic, and a
			  // durable topic needs a subscription name.
			  if (!destinationType.equalsIgnoreCase("javax.jms.Queue")) {
				if (!destinationType.equalsIgnoreCase("javax.jms.Topic")) {
					throw new InstantiationException("Invalid destination type");
				}
				else {
					if (descriptor.isDurable() && descriptor.getSubscriptionName() == null)
						throw new InstantiationException("Topic has empty subscription name");
					}
				}

			Connection reserve = null;
			Session resess = null;
			MessageConsumer recon = null;

			// For a durable topic, a separate connection creates the durable subscriber once,
			// which registers the subscription; that connection is closed again in finally.
			if ((destination instanceof Topic)
			  && (destinationType.equalsIgnoreCase("javax.jms.Topic"))
			  && (descriptor.isDurable())) {

				reserve = ((TopicConnectionFactory) connfact).createTopicConnection();
    	  	        	resess = ((TopicConnection) reserve).createTopicSession(false,
					descriptor.getAcknowledgeMode());

        if (ApplicationServer.DEBUG)
          System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                             "MessageDrivenHome(): create durable subscriber");

				try {
					recon = ((TopicSession)resess).createDurableSubscriber((Topic) destination,
				  	descriptor.getSubscriptionName(),
				  	descriptor.getMessageSelector(), false);
				}
				catch (JMSException jmsexc) {
					// A JMSException is tolerated only from an oracle.jms.AQjmsSession carrying
					// ACTIVE_DURABLE_SUBS_EXIST, which also keeps the cast below valid. Anything
					// else is rethrown.
					if (!(resess.getClass().getName()).equals("oracle.jms.AQjmsSession"))
					  	throw jmsexc;

					int jmserr = ((AQjmsException)jmsexc).getErrorNumber();
	      if (ApplicationServer.DEBUG)
        System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                           "MessageDrivenHome(): create durable subscriber " +
                           "OracleJMS Error=" + jmserr + "|jmsexc=" + jmsexc.getMessage());
					if (ApplicationServer.DEBUG)  {
						jmsexc.printStackTrace();

						if (jmsexc.getLinkedException() != null)
						  jmsexc.getLinkedException().printStackTrace();
					}
					// an active durable subscription already exists
					if (jmserr != ACTIVE_DURABLE_SUBS_EXIST)
					    	throw jmsexc;
				}
				finally {
					// recon stays null when creation failed, in which case only the session and
					// connection are closed.
					if (reserve != null) {
						if (recon != null)
							recon.close();
						resess.close();
						reserve.close();
					}
				}
			}

				com.dorbevel.server.ApplicationServer appserver = container.getApplication().getServer();
				// One OrionServerSessionPool per listener thread, all built with the same factory,
				// destination, transaction and selector settings. A thread running run is launched
				// right after each pool is stored. For example, three listener threads give pools
				// 0 to 2 and three run loops, which choose their pools through
				// getSessionPoolNumber.
				serverSessionPoolList = new OrionServerSessionPool[maxThreadInstances];
      		        		boolean oneconnopt = false;
				long timeout = 0;

      		        		for (int kk = 0; kk < maxThreadInstances ; kk++) {
				serverSessionPoolList[kk] = new OrionServerSessionPool(appserver, timeout,
					maxInstances,
					connfact,
					oneconnopt,
					destination,
					startTX,
					descriptor.getAcknowledgeMode(),
					false, destinationType, descriptor.getName(), descriptor.isDurable(),
					descriptor.getSubscriptionName(), descriptor.getMessageSelector(),
                                        cflocname, locname);
                      		        container.getApplication().getServer().getThreadPool().launch(this);
              			}

		  }
		  } catch (InvalidSelectorException e) {
		      // InvalidSelectorException is a JMSException, so it is caught first and reported as
		      // an assembly error. Both handlers close any connection already opened.
		      closeConnectionAfterError();
		      throw new InvalidEJBAssemblyException("message-driven bean '"+descriptor.getName()+"' contained an invalid <message-selector>: "+e.getMessage(), "22.5");
		  } catch (JMSException e) {
		      closeConnectionAfterError();
		      throw new InstantiationException("JMS Error: "+e.getMessage());
		  }
	      } catch (SecurityException e) {
		  // A SecurityException from the reflective lookups fails deployment as an
		  // InstantiationException.
		  throw new InstantiationException("Authorization error for "+this.descriptor.getName()+": "+e.getMessage());
	      }
	  } finally {
	      if (changedContainer)
		  threadState.contextContainer = priorContainer;
	  }
	  // Create the minimum number of instances in the instance cache
	  if (minimumInstances > 0 && cacheTimeout != 0)
	      initializeDefaultInstances();

          if (ApplicationServer.DEBUG)
            System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                               "MessageDrivenHome(): end");
  }

  /**
   * Closes the connection opened before a setup failure. A close failure is only logged, so the
   * original error still reaches the caller.
   */
  private void closeConnectionAfterError() {
    if (connection == null)
      return;
    try {
      connection.close();
    } catch (JMSException e) {
      container.getApplication().log("Error closing JMS connection for MessageDrivenBean: " + e, e);
    }
  }

  // ContextContainer implementation //////////////////////////////////////



  public EJBContainer getContainer() {
    return container;
  }

  public Application getApplication() {
    return container.application;
  }

  public ClassLoader getClassLoader()
  {
    return container.getBeansClassLoader();
  }

  /**
   * The environment context is built on the first call from the descriptor's entries and
   * references and the application's mail sessions, then cached. A build failure surfaces as
   * NamingException.
   */
  public Context getEnvironmentContext() throws NamingException {
    try {
      List   msess = null;
      if (container.getApplication() != null
	  && container.getApplication().getConfig() != null) msess = container.getApplication().getConfig().getAllMailSessions();
      if (environmentContext == null)
        environmentContext
          = ApplicationClientContext
          .createContext(descriptor.getDisplayName(),
			 new ApplicationResourceFinder(container.application),
			 container.application.getContext(),
                         descriptor.getEnvironmentEntries(),
                         descriptor.getResourceReferences(),
                         descriptor.getResourceEnvironmentReferences(),
                         descriptor.getEJBReferences(), msess);
      return environmentContext;
    } catch (InstantiationException e) {
      throw new NamingException("Error instantation environment context for MessageDrivenBean "
				+descriptor.getName()+": "+e.getMessage());
    }
  }

  public Context getAssemblyContext() {
      return descriptor.getPackage().getContext();
  }



  // MessageDrivenContext implementation //////////////////

  public EJBObject getEJBObject() {
    // Message-driven beans have no client view, so this accessor, the other home and object
    // accessors, and getCallerPrincipal all throw IllegalStateException.
    throw new IllegalStateException(
      "MessageDriven beans have no EJBObject");
  }

  public EJBHome getEJBHome() {
    throw new IllegalStateException(
      "MessageDriven beans have no EJBHome");
  }
  
  public AbstractEJBHome getDorbevelHome() {
    throw new IllegalStateException(
      "MessageDriven beans have no EJBHome");
  }

  public EJBLocalObject getEJBLocalObject() {
    throw new IllegalStateException(
      "MessageDriven beans cannot invoke EJBLocalObject");
  }

  public EJBLocalHome getEJBLocalHome() {
    throw new IllegalStateException(
      "MessageDriven beans cannot invoke EJBLocalHome");
  }



  public Principal getCallerPrincipal() {
    throw new IllegalStateException(
        "message-driven beans beans cannot invoke getCallerPrincipal()");
  }

  public UserTransaction getUserTransaction() {
    if (ApplicationServer.DEBUG)
      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                         "MessageDrivenHome::getUserTransaction(): begin");

    // 0: container-managed transactions
    if (descriptor.getTransactionType() == 0)
      throw new IllegalStateException("Only message-driven beans with user-managed transactions can invoke getUserTransaction()");

    // A bean-managed bean receives the server's transaction manager itself as its UserTransaction.
    return container.application.getServer().getTransactionManager();
  }

  public boolean getRollbackOnly() {

    if (ApplicationServer.DEBUG)
      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                         "MessageDrivenHome::getRollbackOnly(): begin");

    // Only available when the container starts transactions; the message names which configuration
    // caused the refusal.
    if (!startTX) {
      // 1: bean-managed transactions
      if (descriptor.getTransactionType() == 1)
        throw new IllegalStateException("Cannot call getRollbackOnly() when bean-managed transactions are specified");
      else
        throw new IllegalStateException("Cannot call getRollbackOnly() when container-managed transactions are specified and trans-attribute is NotSupported");
    }

    // The answer comes from the manager's current transaction. Marked for rollback, rolling back
    // and rolled back all count as rollback-only, and a status failure does too.
    Transaction tx = container.application.getServer().getTransactionManager().getTransaction();
    
    if (tx == null)
      throw new IllegalStateException("Cannot call getRollbackOnly() current thread is NOT associated with a transaction");
    
    try {
      int state = tx.getStatus();

      return (state == Status.STATUS_MARKED_ROLLBACK || state == Status.STATUS_ROLLEDBACK || state == Status.STATUS_ROLLING_BACK);
    }
    catch(SystemException se) {
      return true;
    }
  }

  public void setRollbackOnly() {
    
    if (ApplicationServer.DEBUG)
      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                         "MessageDrivenHome::setRollbackOnly(): begin");

    if (!startTX) {
      // 1: bean-managed transactions
      if (descriptor.getTransactionType() == 1)
        throw new IllegalStateException("Cannot call setRollbackOnly() when bean-managed transactions are specified");
      else
        throw new IllegalStateException("Cannot call setRollbackOnly() when container-managed transactions are specified and trans-attribute is NotSupported");
    }

      // Unlike getRollbackOnly, this marks the transaction held in the thread state rather than
      // asking the manager. A SystemException is rethrown as EJBException.
      ThreadState tstate = ThreadState.getCurrentState();
    try {
      if (tstate.transaction == null) 
	throw new IllegalStateException("Cannot call setRollbackOnly() "
					+ "current thread is NOT associated "
					+ "with a transaction");
      if (tstate.transaction != null)
          tstate.transaction.setRollbackOnly();
    }
    catch(SystemException se) {
      throw new EJBException(se);
    }
  }

  String getDsName(String resProvName) {

    String dsname = "jdbc/emulatedDS";

    if (ApplicationServer.DEBUG)
      System.out.println("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
                         "MessageDrivenHome::getDsName: begin: dsname=" + dsname);

    return dsname;
  }


  /**
   * Creates a JEMServer running as the admin user.
   *
   */
  protected void initializeJEMServer() throws InstantiationException {

    if (ApplicationServer.DEBUG)
	getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			    "MessageDrivenHome::initializeJEMServer(): begin");

    // The JEM server runs as the application's admin user, which must exist.
    User jemUser = container.getApplication().getUserManager().getUser("admin");
		if (jemUser == null) 
			throw new InstantiationException("JEM Error: No admin user exists");

    this.jemServer = new JEMServerExtension(this, jemUser);

    if (ApplicationServer.DEBUG)
	getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			    "MessageDrivenHome::initializeJEMServer(): end");
  }

  /**
   * Registers the JEMServer with the application's JEMApplication and
   * launches it. The JEM threads are only started if no JEMServer with
   * the same data source and databus has already been deployed.
   */
  protected void postInitializeJEMServer() throws InstantiationException {

    if (ApplicationServer.DEBUG)
	getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			    "MessageDrivenHome::postInitializeJEMServer(): begin");

    // Marks the JEM server initialized so destroyJEMServer will act, and makes sure the
    // application has a JEMApplication before the deployed list is read.
    jemServerInitialized = true;
    setDeployedJEMApplication();

    MessageDrivenHome mdbHome;
    JEMServerExtension deployedJEMServer;
    Iterator iterator = null;

    // The following condition has to be checked for each mdb deployed
    List deployedJemServers =  getDeployedJEMServers();

    if (deployedJemServers != null)
      iterator = deployedJemServers.iterator();
    // Checks each JEM server already deployed in the application. A match on data source location,
    // and on databus name (both null or equal), clears launchJEMThreads_flag so this server's
    // threads are not started.
    while ((iterator != null) && iterator.hasNext()) {
      if (ApplicationServer.DEBUG)
          getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			      "MessageDrivenHome::postInitializeJEMServer(): " +
			      "already deployed JEMServers: " + deployedJemServers.size());
      mdbHome = (MessageDrivenHome) iterator.next();
      deployedJEMServer = mdbHome.getJEMServerExtension();
      if (((deployedJEMServer.getDataSourceLocation()).equals(
	jemServer.getDataSourceLocation()))
	&& ((deployedJEMServer.getDatabusName() == null &&
		jemServer.getDatabusName() == null ) ||
	   ( deployedJEMServer.getDatabusName() != null &&
		jemServer.getDatabusName() != null &&
	     deployedJEMServer.getDatabusName().equals(
		jemServer.getDatabusName() )))
	) {
	 launchJEMThreads_flag = false;
      }
    }
    // Both branches call launchJEMThreads, which checks the flag itself; the server is configured
    // and registered either way.
    if (launchJEMThreads_flag) {
      if (ApplicationServer.DEBUG)
          getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			      "MessageDrivenHome::postInitializeJEMServer(): " +
			      "Deploy this JEMServer for this application");
      launchJEMThreads();
    } else {
      if (ApplicationServer.DEBUG)
          getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			      "MessageDrivenHome::postInitializeJEMServer(): " +
			      "Skip Deploying this JEMServer for this application");
      launchJEMThreads();
    }
 if (ApplicationServer.DEBUG)
          getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			      "MessageDrivenHome::postInitializeJEMServer(): end");
  }

  /**
   * Configures the JEMServer, starts its threads if required and adds it
   * to the deployed JEMApplication.
   */
  protected void launchJEMThreads() {

    if (ApplicationServer.DEBUG)
	getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			    "MessageDrivenHome::launchJEMThreads(): begin");

    JEMApplication jemapplication = getDeployedJEMApplication();

    // setConfig runs before the optional thread start. Registration in the JEMApplication happens
    // regardless, so later deployments compare against this server.
    jemServer.setConfig();
    if (launchJEMThreads_flag) {
      if (ApplicationServer.DEBUG)
          getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			      "MessageDrivenHome::launchJEMThreads(): " +
			      "Start JEM Threads");
      jemServer.launchJEMThreads();
    }
    jemapplication.addDeployedJEMServer(this);

 if (ApplicationServer.DEBUG)
          getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			      "MessageDrivenHome::launchJEMThreads(): end");
  }

  /**
   * Destroy the JEMServer.
   */
  protected void destroyJEMServer() {

     if (ApplicationServer.DEBUG)
	getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			    "MessageDrivenHome::destroyJEMServer(): begin");

    // If postInitializeJEMServer has not run, there is nothing to tear down.
    if (!jemServerInitialized) {
      if (ApplicationServer.DEBUG)
	  getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			      "MessageDrivenHome::destroyJEMServer(): jemServerInitialized !inited; ret");
      return;
    }

    JEMApplication jemapplication = getDeployedJEMApplication();

    // A failure while destroying the server is logged and cleanup continues.
    try {
      jemServer.destroy();
    } catch (Exception e) {
      container.application.log("JEM Error closing JEM Server"+e, e);
    }

    // Clean up in JEMApplication Object
    if (jemapplication != null) {
      if (ApplicationServer.DEBUG)
          getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			      "MessageDrivenHome::destroyJEMServer(): cleaning up in JEMApplication");
      // Entries are removed by the server's ejb-jar name, and then the application's
      // JEMApplication reference is cleared.
      String ejbJARName = jemServer.getEJBJARName();

      // Remove this JEMServer from the deployed JEMServers of the application
      jemapplication.removeDeployedJEMServer(ejbJARName);
      //Remove Security Identities for this ejbJAR from deployedJEMApplication.
      jemapplication.removeJEMSecurityIdentity(ejbJARName);
      resetDeployedJEMApplication();
    }
    jemServer = null;
     if (ApplicationServer.DEBUG)
	getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			    "MessageDrivenHome::destroyJEMServer(): end");
  }



  public ThreadPool getThreadPool() {
    return threadPool;
  }


  /**
   * If the specified identity refers to a role the role to execute ejb methods
   * otherwise, attempt to create a user/authtoken with the specified identity.
   * If no role or user can be found that matches the identity, null is returned.
   *
   * @param specifiedIdentity  the name of the role or user
   * @return the role or user to execute with
   */
  public User createRunAsUser(String specifiedIdentity) {
    User newrunAsUser = null;
    
    if (ApplicationServer.DEBUG)
	getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			    "MessageDrivenHome::createRunAsUser: begin");

    if (specifiedIdentity == null) {
	if (ApplicationServer.DEBUG)
        getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			    "MessageDrivenHome::createRunAsUser: end-null-1");
	return null;
    }

    if (ApplicationServer.DEBUG)
	getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			    "MessageDrivenHome::createRunAsUser: trying to create User: "+specifiedIdentity);

    // Role names win over user names: a security role of the bean's package becomes a RoleUser,
    // otherwise the user manager is asked. An unknown name yields null and is logged.
    SecurityRole role = descriptor.getPackage().getSecurityRole(specifiedIdentity);
    if (role != null)
      return new RoleUser(role);

    newrunAsUser = container.getApplication().getUserManager().getUser(specifiedIdentity);
    
    if (newrunAsUser == null)
      getContainer().getApplication().log("JEM Error: cannot create User: "+specifiedIdentity);
    return newrunAsUser;
  }



  /**
   * Returns the JEMServer of this bean home
   *
   * @return the JEMServer, or null if none has been created
   */
  public JEMServerExtension getJEMServerExtension() {
    return jemServer;
  }


  /**
   * Returns EJBPackage
   *
   */
  public EJBPackage getEJBPackage() { return ejbPackage; }


  /**
   * Returns MessageDrivenBeanDescriptor
   *
   */

  protected MessageDrivenBeanDescriptor getMessageDrivenBeanDescriptor() {
    return descriptor;
  }


  /**
   * Get the deployed JEMApplication for this Application
   *
   */
  public JEMApplication getDeployedJEMApplication() {


     if (ApplicationServer.DEBUG)
    	getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
	    "MessageDrivenHome::getDeployedJEMApplication(): begin");

    com.dorbevel.server.Application application = container.getApplication();

    // Null when the container has no application; otherwise the application's JEMApplication,
    // which stays null until setDeployedJEMApplication creates one.
    if (application == null)
	{
	 if (ApplicationServer.DEBUG)
    	getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			    "MessageDrivenHome::getDeployedJEMApplication(): end-null");
	 return null;
	}

     if (ApplicationServer.DEBUG)
    	getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
	    "MessageDrivenHome::getDeployedJEMApplication(): end");

    return (JEMApplication) application.getDeployedJEMApplication();
  }


  /**
   * Set the deployed JEMApplication for this Application
   *
   */
  public void setDeployedJEMApplication() {


     if (ApplicationServer.DEBUG)
    	getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			    "MessageDrivenHome::setDeployedJEMApplication(): begin");

    com.dorbevel.server.Application application = container.getApplication();

    if (application == null) 
	{
	 if (ApplicationServer.DEBUG)
    	getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			    "MessageDrivenHome::setDeployedJEMApplication(): end-null");
	 return;
	}

    JEMApplication jemapplication = getDeployedJEMApplication();

    // Creates and installs a JEMApplication only when none exists, so repeated calls keep the
    // first one.
    if (jemapplication == null) {
      jemapplication = new JEMApplication(application);
      application.setDeployedJEMApplication(jemapplication);
    }

     if (ApplicationServer.DEBUG)
    	getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			    "MessageDrivenHome::setDeployedJEMApplication(): end");


  }


  /**
   * Reset the deployed JEMApplication for this Application
   *
   */
  public void resetDeployedJEMApplication() {


     if (ApplicationServer.DEBUG)
    	getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			    "MessageDrivenHome::resetDeployedJEMApplication(): begin");

    com.dorbevel.server.Application application = container.getApplication();

    if (application == null)
	{
	 if (ApplicationServer.DEBUG)
    	getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			    "MessageDrivenHome::resetDeployedJEMApplication(): end-null");
	 return;
	}

    // Leaves the application with no JEMApplication; the next setDeployedJEMApplication creates a
    // new one.
    application.setDeployedJEMApplication(null);

     if (ApplicationServer.DEBUG)
    	getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			    "MessageDrivenHome::resetDeployedJEMApplication(): end");

  }


  /**
   * Get the List of JEMServers already deployed for this Application
   *
   */

  public List getDeployedJEMServers() {

    if (ApplicationServer.DEBUG)
	getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			    "MessageDrivenHome::getDeployedJEMServers(): begin");

    com.dorbevel.server.Application application = container.getApplication();


    if (application == null)
	{
	 if (ApplicationServer.DEBUG)
  	   getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			    "MessageDrivenHome::getDeployedJEMServers(): end-null");
	 return null;
	}

    JEMApplication jemapplication = (JEMApplication) application.getDeployedJEMApplication();

    // Null when the application has no JEMApplication; postInitializeJEMServer treats null as no
    // servers deployed.
    if (jemapplication == null)
	return null;

    if (ApplicationServer.DEBUG)
    	getContainer().getApplication().log("Thr[" + ThreadState.getCurrentState().toString() + "]-" +
			    "MessageDrivenHome::getDeployedJEMServers(): end");

    return jemapplication.getDeployedJEMServers();
    }


    /**
     * Filled on first use by the constructor's class checks and shared by all homes.
     */
    static Class messageDrivenBeanClass = null;
    static Class messageListenerClass = null;
    static Class messageClass = null;

    /**
     * Loads a class by name and turns ClassNotFoundException into NoClassDefFoundError, so callers
     * need not declare a checked exception.
     */
    static Class classForName(String className) {
	try {
	    return Class.forName(className);
	} catch (ClassNotFoundException ex) {
	    throw new NoClassDefFoundError(ex.getMessage());
	}
    }

}
