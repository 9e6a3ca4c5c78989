/*
 * Pools stateless bean instances on the bean descriptor. takeContext hands out a pooled context or
 * creates one, and blocks while the pool is empty and max-instances are active.
 * releaseContextInstance returns a context to the pool or discards it with ejbRemove. Pool
 * counters change only under descriptor.__poolLock, while the bean callbacks run outside the lock.
 * createMinInstances prefills the pool once setContext has supplied the environment, and
 * removeUnusedCache trims idle instances.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.security.User;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.naming.Context;

/**
 * Home of a stateless session bean. All callers share one wrapper (getSingletonInstance); each
 * call borrows a bean instance from the pool kept on the bean descriptor, which the local and
 * the remote home of a bean share. The pool grows on demand up to max-instances.
 */
public abstract class StatelessSessionEJBHome
  extends AbstractEJBHome
{
  /**
   * Set when createMinInstances ran before the environment existed, so setContext runs it again.
   */
  private boolean minInstancesPending;

  public abstract SessionBean createInstance();

  public abstract void callCreate(SessionBean bean) throws Throwable;

  public abstract StatelessSessionEJBObject getSingletonInstance();

  /**
   * Remote entry to the pool: RemoteExceptions pass through, and other failures, such as one from
   * ejbCreate, are wrapped with the bean name.
   */
  public StatelessSessionContext getContextInstance()
    throws RemoteException
  {
    try
    {
      return takeContext();
    }
    catch (RemoteException e)
    {
      throw e;
    }
    catch (Throwable t)
    {
      throw new OrionRemoteException("Error creating an instance of " + beanName, t);
    }
  }

  public StatelessSessionContext getLocalContextInstance()
  {
    try
    {
      return takeContext();
    }
    catch (EJBException e)
    {
      throw e;
    }
    catch (Throwable t)
    {
      // An Error is not an Exception, so it survives only in the message.
      throw new EJBException("Error creating an instance of " + beanName + ": " + t, t instanceof Exception ? (Exception) t : null);
    }
  }

  private StatelessSessionContext takeContext()
    throws Throwable
  {
    BeanDescriptor descriptor = getBeanDescriptor();
    StatelessSessionContext context = null;
    synchronized (descriptor.__poolLock)
    {
      long timeout = descriptor.getCallTimeout();
      // An end of 0 means no timeout. With a call timeout of 5000 ms, a caller still waiting 5000
      // ms later gets the timeout exception.
      long end = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
      // Waits only if no pooled instance is free and a positive max-instances is reached;
      // max-instances 0 means unlimited.
      while (descriptor.__poolCount == 0 && descriptor.getMaxInstances() > 0 && descriptor.__activeInstancesCount >= descriptor.getMaxInstances())
      {
        long wait = end == 0 ? 0 : end - System.currentTimeMillis();
        if (end != 0 && wait <= 0)
          throw new OrionRemoteException("Timeout waiting for an instance of " + beanName + " (max-instances " + descriptor.getMaxInstances() + ")");
        // The waiter count lets release and failed creation skip notify when nobody waits. The
        // finally keeps the count right if the wait is interrupted. wait(0) has no time limit.
        descriptor.__waitingForInstance++;
        try
        {
          descriptor.__poolLock.wait(wait);
        }
        finally
        {
          descriptor.__waitingForInstance--;
        }
      }
      if (descriptor.__poolCount > 0)
      {
        // Takes the most recently returned instance; __poolCount mirrors the list size.
        context = (StatelessSessionContext) descriptor.__pool.remove(descriptor.__pool.size() - 1);
        descriptor.__poolCount--;
      }
      // Counted before a new instance is built outside the lock, reserving its slot so that
      // concurrent callers cannot exceed max-instances.
      descriptor.__activeInstancesCount++;
    }

    if (context == null)
    {
      try
      {
        context = createContext();
      }
      catch (Throwable t)
      {
        // Creation failed: give the reserved slot back and wake one waiter, which may now create
        // its own instance.
        synchronized (descriptor.__poolLock)
        {
          descriptor.__activeInstancesCount--;
          if (descriptor.__waitingForInstance > 0)
            descriptor.__poolLock.notify();
        }
        throw t;
      }
    }
    // The pool is shared with the bean's other home, so each take rebinds the context to this
    // home. Clearing inPool lets releaseContextInstance accept the context.
    bind(context);
    context.setInPool(false);
    return context;
  }

  /**
   * Points the context at this home and its wrapper.
   */
  private void bind(StatelessSessionContext context)
  {
    context.resetFields();
    if (__isLocal())
    {
      context.localHome = this;
      context.localWrapper = getSingletonInstance();
    }
    else
    {
      context.remoteHome = this;
      context.remoteWrapper = getSingletonInstance();
    }
  }

  /**
   * A new bean instance, after setSessionContext and ejbCreate. Both run outside any transaction
   * with this home as the thread's container and no caller identity.
   */
  protected StatelessSessionContext createContext()
    throws Throwable
  {
    StatelessSessionContext context = new StatelessSessionContext();
    bind(context);
    SessionBean bean = createInstance();
    context.object = bean;

    // The thread state is saved and then restored in finally, even if a callback throws.
    ThreadState state = ThreadState.getCurrentState();
    ContextContainer previousContainer = state.contextContainer;
    ApplicationServerTransaction previousTransaction = state.transaction;
    User previousUser = state.user;
    try
    {
      state.contextContainer = setContextContextContainer;
      state.transaction = null;
      state.user = ApplicationServer.NO_PERMISSIONS_USER;
      inSetContext = true;
      bean.setSessionContext(context);
      // inSetContext covers only setSessionContext, not ejbCreate; the finally clears it if
      // setSessionContext throws.
      inSetContext = false;
      callCreate(bean);
    }
    finally
    {
      inSetContext = false;
      state.contextContainer = previousContainer;
      state.transaction = previousTransaction;
      state.user = previousUser;
    }
    return context;
  }

  /**
   * Puts a context back into the pool, unless its bean was discarded after an error (object is
   * null) or the pool is full.
   */
  public void releaseContextInstance(StatelessSessionContext context)
  {
    // A context already in the pool is ignored, so a second return does not lower the active count
    // again.
    if (context == null || context.getInPool())
      return;
    BeanDescriptor descriptor = getBeanDescriptor();
    boolean discard;
    synchronized (descriptor.__poolLock)
    {
      descriptor.__activeInstancesCount--;
      // With max-instances 10 and 10 pooled, a returned instance is discarded rather than kept.
      discard = context.object == null || (descriptor.getMaxInstances() > 0 && descriptor.__poolCount >= descriptor.getMaxInstances());
      if (!discard)
      {
        // Seconds since the epoch, later compared with the pool cache timeout.
        context.cacheStartTime = (int) (System.currentTimeMillis() / 1000);
        context.setInPool(true);
        descriptor.__pool.add(context);
        descriptor.__poolCount++;
      }
      // Notifies even on discard: the active count fell, so a waiter may now create an instance.
      if (descriptor.__waitingForInstance > 0)
        descriptor.__poolLock.notify();
    }
    if (discard && context.object != null)
      destroyInstance(context);
  }

  private void destroyInstance(StatelessSessionContext context)
  {
    ThreadState state = ThreadState.getCurrentState();
    ContextContainer previousContainer = state.contextContainer;
    try
    {
      // Errors from ejbRemove are only logged, and object is cleared either way to mark the
      // context as discarded.
      state.contextContainer = this;
      context.object.ejbRemove();
    }
    catch (Throwable t)
    {
      log("Error in ejbRemove", t);
    }
    finally
    {
      state.contextContainer = previousContainer;
      context.object = null;
    }
  }

  /**
   * Fills the pool up to min-instances. Until the home has its environment this waits for
   * setContext, so that ejbCreate can use java:comp/env.
   */
  public void createMinInstances()
  {
    // Deferred: setContext calls this method again.
    if (environmentContext == null)
    {
      minInstancesPending = true;
      return;
    }
    minInstancesPending = false;
    BeanDescriptor descriptor = getBeanDescriptor();
    int missing;
    synchronized (descriptor.__poolLock)
    {
      descriptor.__minimumPool = descriptor.getMinInstances();
      // Active instances count toward the minimum. With min 5, 2 pooled and 1 active, 3 are
      // created; a negative result creates none.
      missing = descriptor.getMinInstances() - descriptor.__poolCount - descriptor.__activeInstancesCount;
    }
    // A failed creation is logged and skipped, so the pool can end below min-instances. New
    // instances skip the active count.
    for (int i = 0; i < missing; i++)
    {
      try
      {
        StatelessSessionContext context = createContext();
        context.setInPool(true);
        context.cacheStartTime = (int) (System.currentTimeMillis() / 1000);
        synchronized (descriptor.__poolLock)
        {
          descriptor.__pool.add(context);
          descriptor.__poolCount++;
        }
      }
      catch (Throwable t)
      {
        log("Error in createMinInstances", t);
      }
    }
  }

  public void setContext(Context context)
  {
    super.setContext(context);
    if (minInstancesPending)
      createMinInstances();
  }

  public void setCacheCheckInterval()
  {
    // Seconds to milliseconds; a timeout of 0 or less leaves the interval unchanged.
    if (getBeanDescriptor().getPoolCacheTimeout() > 0)
      cacheCheckInterval = getBeanDescriptor().getPoolCacheTimeout() * 1000L;
  }

  /**
   * Removes pooled instances idle longer than the pool cache timeout, keeping min-instances;
   * with all set, every pooled instance.
   */
  public void removeUnusedCache(boolean all)
  {
    BeanDescriptor descriptor = getBeanDescriptor();
    int timeout = descriptor.getPoolCacheTimeout();
    if (!all && timeout <= 0)
      return;
    int now = (int) (System.currentTimeMillis() / 1000);
    List removed = new ArrayList();
    synchronized (descriptor.__poolLock)
    {
      // Walks backwards so that removing by index does not shift entries not yet visited.
      for (int i = descriptor.__pool.size() - 1; i >= 0; i--)
      {
        StatelessSessionContext context = (StatelessSessionContext) descriptor.__pool.get(i);
        // Without all, trimming stops once only min-instances remain. With timeout 60, an instance
        // pooled at 100 is 70 seconds idle at 170, so it goes.
        if (!all && (descriptor.__poolCount <= descriptor.getMinInstances() || now - context.cacheStartTime < timeout))
          continue;
        descriptor.__pool.remove(i);
        descriptor.__poolCount--;
        removed.add(context);
      }
    }
    for (int i = 0; i < removed.size(); i++)
      destroyInstance((StatelessSessionContext) removed.get(i));
  }
}
