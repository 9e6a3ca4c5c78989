package com.dorbevel.server.ejb;

import com.dorbevel.security.User;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;

import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;
import javax.ejb.SessionBean;

/**
 * Base of the generated stateful session wrappers: one per session (and view), known to its home
 * by id. The generated subclass holds the bean and implements the callbacks. A session whose
 * context has both views has a wrapper in each view's home; removing either removes both.
 */
public abstract class StatefulSessionEJBObject
  extends AbstractEJBObject
{
  public StatefulSessionEJBHome home;
  public StatefulSessionContext context;
  /**
   * The user that created the session.
   */
  public User user;
  public long id;
  public long checksum;
  public long creationTime;
  public long lastAccessedTime;
  /**
   * Set once the session is removed, timed out or discarded after a system exception.
   */
  public boolean invalidated;

  /**
   * A new session.
   */
  protected StatefulSessionEJBObject(StatefulSessionContext context, User user, StatefulSessionEJBHome home)
  {
    this(context, home.nextId(), home.nextChecksum(), user, home);
    creationTime = lastAccessedTime = System.currentTimeMillis();
  }

  /**
   * A restored session.
   */
  protected StatefulSessionEJBObject(StatefulSessionContext context, long id, long checksum, User user, StatefulSessionEJBHome home)
  {
    this.context = context;
    this.id = id;
    this.checksum = checksum;
    this.user = user;
    this.home = home;
    this.isRemote = !home.__isLocal();
    setMyHome(home);
    if (isRemote)
    {
      context.remoteHome = home;
      context.remoteWrapper = this;
    }
    else
    {
      if (context.remoteHome == home)
        context.remoteHome = null;
      context.localHome = home;
      context.localWrapper = this;
    }
  }

  public abstract void setObject(SessionBean bean);

  /**
   * Calls ejbPassivate and hands out the bean, which the wrapper then no longer holds.
   */
  public abstract SessionBean passivate() throws Exception;

  /**
   * Calls ejbRemove.
   */
  public abstract void removeSessionObject() throws Throwable;

  public abstract void afterBegin();

  public abstract void beforeCompletion();

  public void addToInstances()
  {
    home.addInstance(this);
  }

  /**
   * The wrapper of the other view of this session, or null.
   */
  protected StatefulSessionEJBObject getTwin()
  {
    Object twin = isRemote ? context.localWrapper : context.remoteWrapper;
    return twin instanceof StatefulSessionEJBObject && twin != this ? (StatefulSessionEJBObject) twin : null;
  }

  public long getLastAccessedTime()
  {
    StatefulSessionEJBObject twin = getTwin();
    return twin == null ? lastAccessedTime : Math.max(lastAccessedTime, twin.lastAccessedTime);
  }

  /**
   * Forgets the session, in both views; the bean is not called.
   */
  public void invalidate()
  {
    invalidated = true;
    home.removeInstance(this);
    StatefulSessionEJBObject twin = getTwin();
    if (twin != null && !twin.invalidated)
    {
      twin.invalidated = true;
      twin.home.removeInstance(twin);
    }
  }

  /**
   * remove() of the component interface: ejbRemove, unless the session is in a transaction.
   */
  protected void removeSession()
    throws RemoveException
  {
    ThreadState state = ThreadState.getCurrentState();
    boolean reentrant = startCallLocal(state, home.getBeanDescriptor().getCallTimeout(), false);
    ContextContainer previous = state.contextContainer;
    try
    {
      if (invalidated)
        throw new NoSuchObjectLocalException("Session " + id + " of " + home.bindingPath + " was removed");
      if (transaction != null)
        throw new RemoveException("Cannot remove a stateful session bean in a transaction");
      state.contextContainer = home;
      try
      {
        removeSessionObject();
      }
      catch (Throwable t)
      {
        home.log("Error in ejbRemove", t);
      }
      invalidate();
    }
    finally
    {
      state.contextContainer = previous;
      endCallLocal(reentrant);
    }
  }

  /**
   * Removes a timed out session, unless it is in a call or a transaction.
   */
  void timeout()
  {
    ThreadState state = ThreadState.getCurrentState();
    synchronized (this)
    {
      if (currentCaller != null || transaction != null || invalidated)
        return;
      currentCaller = state;
    }
    ContextContainer previous = state.contextContainer;
    try
    {
      state.contextContainer = home;
      removeSessionObject();
    }
    catch (Throwable t)
    {
      home.log("Error in ejbRemove of a timed out session", t);
    }
    finally
    {
      invalidate();
      state.contextContainer = previous;
      endCall(false);
    }
  }
}
