package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.oracle.iiop.server.IIOPUtil;

import java.io.Serializable;
import java.rmi.NoSuchObjectException;
import java.rmi.Remote;
import java.rmi.RemoteException;

import javax.ejb.EJBException;
import javax.ejb.EJBObject;
import javax.ejb.Handle;
import javax.rmi.PortableRemoteObject;
import javax.transaction.xa.XAException;

/**
 * Base of the generated bean wrappers. A wrapper serves one caller (thread) at a time and, once
 * registered with a transaction, only that transaction until it ends: startCall waits for both,
 * endCall and endTransaction wake the next caller.
 */
public abstract class AbstractEJBObject
{
  public static final int BEANTYPE_SESSION = 0;
  public static final int BEANTYPE_ENTITY = 1;

  public ApplicationServerTransaction transaction;
  public boolean isRemote;
  public boolean newMode;
  public boolean skipEndTxn;
  public int beanType = BEANTYPE_SESSION;
  public String classNmX;
  public String beanName;
  public ThreadState currentCaller;
  public byte[] ejbKey;
  protected boolean cachingOff;
  private AbstractEJBHome myHome;

  public AbstractEJBHome getMyHome()
  {
    return myHome;
  }

  public void setMyHome(AbstractEJBHome home)
  {
    this.myHome = home;
  }

  public AbstractEJBHome getEJBHome_X()
  {
    return getMyHome();
  }

  /**
   * Session wrappers have no primary key.
   */
  public Object getPrimaryKey_X()
    throws RemoteException
  {
    return null;
  }

  /**
   * Whether the bean allows a call from the thread already in a call on it (loopback).
   */
  public boolean isRecursive()
  {
    return false;
  }

  public boolean isLazy()
  {
    return false;
  }

  protected void startCallInit()
  {
  }

  /**
   * Makes the calling thread the current caller. Returns true when the thread already was (a
   * reentrant call, which endCall then leaves in place). Waits while another thread is in a call,
   * or while the wrapper belongs to another transaction; timeout is in milliseconds, 0 or less
   * waits without limit.
   */
  public boolean startCall(ThreadState state, long timeout, boolean overrideReentrant)
    throws RemoteException
  {
    String error = acquire(state, timeout, overrideReentrant);
    if (error == null)
      return false;
    if (error.length() == 0)
      return true;
    throw new OrionRemoteException(error);
  }

  public boolean startCallLocal(ThreadState state, long timeout, boolean overrideReentrant)
  {
    String error = acquire(state, timeout, overrideReentrant);
    if (error == null)
      return false;
    if (error.length() == 0)
      return true;
    throw new EJBException(error);
  }

  /**
   * null when the call was acquired, "" for a reentrant call, else the reason for refusing it.
   */
  private synchronized String acquire(ThreadState state, long timeout, boolean overrideReentrant)
  {
    if (currentCaller == state)
      return overrideReentrant || isRecursive() ? "" : "Reentrant call to " + beanName + " is not allowed";

    long end = timeout > 0 ? System.currentTimeMillis() + timeout : 0;
    while (currentCaller != null || (transaction != null && transaction != state.transaction))
    {
      long wait = end == 0 ? 0 : end - System.currentTimeMillis();
      if (end != 0 && wait <= 0)
        return "Timeout waiting for " + beanName + " (in use by another " + (currentCaller != null ? "call" : "transaction") + ")";
      try
      {
        wait(wait);
      }
      catch (InterruptedException e)
      {
        return "Interrupted waiting for " + beanName;
      }
    }
    currentCaller = state;
    startCallInit();
    return null;
  }

  public void endCall(boolean reentrant)
  {
    if (reentrant)
      return;
    synchronized (this)
    {
      currentCaller = null;
      notifyNextCaller();
    }
  }

  public void endCallLocal(boolean reentrant)
  {
    endCall(reentrant);
  }

  public synchronized boolean isInCall()
  {
    return currentCaller != null;
  }

  public synchronized void notifyNextCaller()
  {
    notifyAll();
  }

  /**
   * Called by the transaction when it ends; frees the wrapper for other transactions.
   */
  public void endTransaction(ThreadState state, boolean success)
    throws XAException
  {
    synchronized (this)
    {
      transaction = null;
      if (currentCaller == null)
        notifyNextCaller();
    }
  }

  public void setRollbackOnly(ApplicationServerTransaction transaction, String message, Throwable t)
  {
    getMyHome().setRollbackOnly(transaction, message, t);
  }

  /**
   * Whether obj is the same bean object; entity wrappers compare through isIdentical.
   */
  public boolean isIdentical_Y(AbstractEJBObject obj)
  {
    return obj == this;
  }

  public boolean isCachingOff()
  {
    return cachingOff;
  }

  public void setCachingOn()
  {
    cachingOff = false;
  }

  public String getAppName()
  {
    return getMyHome().getAppName();
  }

  public String getEjbJarName()
  {
    return getMyHome().getEjbJarName();
  }

  public String getBeanName()
  {
    return beanName != null ? beanName : getMyHome().getBeanName();
  }

  public void debug(String message)
  {
    if (ApplicationServer.DEBUG)
      System.out.println(getClass().getName() + ": " + message);
  }

  /**
   * With IIOP on, a remote wrapper is exported, so that getProtocolMgr().getStub finds its tie.
   */
  public void registerWithPOA()
  {
    if (IIOPUtil.isIIOPEnabled() && this instanceof Remote)
    {
      try
      {
        PortableRemoteObject.exportObject((Remote) this);
      }
      catch (RemoteException e)
      {
        getMyHome().log("Error exporting " + beanName + " over IIOP", e);
      }
    }
  }

  /**
   * Undoes registerWithPOA and forgets the IIOP object key.
   */
  public void deactivateObject()
  {
    ejbKey = null;
    if (IIOPUtil.isIIOPEnabled() && this instanceof Remote)
    {
      try
      {
        PortableRemoteObject.unexportObject((Remote) this);
      }
      catch (NoSuchObjectException e)
      {
      }
    }
  }

  /**
   * A handle holding the IIOP stub of this wrapper.
   */
  public Handle getIIOPHandle()
    throws RemoteException
  {
    return new IIOPHandle(getMyHome().getProtocolMgr().getStub((Remote) this, getClass().getClassLoader()));
  }

  static class IIOPHandle
    implements Handle, Serializable
  {
    private Object stub;

    IIOPHandle(Object stub)
    {
      this.stub = stub;
    }

    public EJBObject getEJBObject()
      throws RemoteException
    {
      return (EJBObject) PortableRemoteObject.narrow(stub, EJBObject.class);
    }
  }
}
