package com.dorbevel.server.ejb;

import com.dorbevel.server.ThreadState;

import java.rmi.RemoteException;
import java.util.LinkedList;

/**
 *  Each primary key will have one pool , where the
 *  objects are dished out and returned.
 */

public class DBEntityWrapperPool
{
	private DBEntityEJBHome	home;
	Object					pKey;
	boolean					invalid= false;

	private LinkedList		wrapperPool= new LinkedList();
	private int				activeCount= 0;
	private int				poolCount= 0;
	private boolean			dBEntityWrapperDebug;
	private Object			poolLock= new Object();
	private int				minPKInstances;
	private int				maxPKInstances;
	private ThreadState		waitingState;
	private boolean			inUse= false;

	private static boolean dBEntityObjectDebug= Boolean.getBoolean("DBEntityObjectDebug");

	/**
	 *  The constructor will pre-create the objects
	 */	

	public DBEntityWrapperPool(DBEntityEJBHome home, Object pKey, 
				boolean debug)
			throws RemoteException
	{
		DBEntityEJBObject	dbObj= null;

		this.home= home;
		this.pKey= pKey;
		this.dBEntityWrapperDebug= debug;
		this.minPKInstances= home.getMinPKInstances();
		maxPKInstances= home.getMaxPKInstances();
		// A max of 0 means no limit, here Integer.MAX_VALUE.
		if (maxPKInstances == 0)
			maxPKInstances= 0X7fffffff;

		if (dBEntityWrapperDebug)
		{
			debug("Precreating pkInstance pool of " + minPKInstances +
						"for the PK " + pKey);
		}
		for (int i=0; i< home.getMinPKInstances(); i++)
		{
			dbObj= home.createWrapperInstance(pKey);
			dbObj.setPool(this);
			wrapperPool.add(dbObj);
		}
		// poolCount counts idle wrappers in wrapperPool, and activeCount counts those handed out.
		// A pool created with min 2 starts at 2 and 0.
		poolCount= minPKInstances;
	}

	public DBEntityEJBObject
	getWrapperInstance(long timeout)
			throws RemoteException
	{
		boolean 			haveToWait= false;
		ThreadState			thread= ThreadState.getCurrentState();
		DBEntityEJBObject	dbObj;
		boolean				needToActivate= false;
		boolean				triedFinalization= false;

		if (dBEntityWrapperDebug)
			debug("getWrapperInstance : Begin");

		while (true)
		{
			synchronized (poolLock) {
				if (invalid) 
					throw new RemoteException("Trying to get wrapper " +
									"instance on an invalid pool");
				if (poolCount > 0)
				{
					if (dBEntityWrapperDebug)
						debug("Taking one out of the pool");
					dbObj= (DBEntityEJBObject)wrapperPool.removeLast();
					poolCount--;
					dbObj.beingUsed= true;
					activeCount++;
					dbObj.needToActivate= true;
					// A pooled wrapper whose bean is gone is reactivated before it is handed out.
					if (dbObj.getEntityBean() == null)
						dbObj.reActivateNew();
					return dbObj;
				} else if (activeCount < maxPKInstances)
				{
					// There are less number of instances created, so
					// we can create one 
					if (dBEntityWrapperDebug)
						debug("Creating one");
					dbObj= home.createWrapperInstance(pKey);
					dbObj.setPool(this);
					dbObj.beingUsed= true;
					activeCount++;
					return dbObj;
				} else
				{
					haveToWait= true;
					// Only a thread that is about to wait, after the collection retry, joins the waiters.
					if (triedFinalization)
					{
						thread.nextWaiter= null;
						if (waitingState != null)
						{
							ThreadState	tmp= waitingState;
							while (tmp.nextWaiter != null)
								tmp= tmp.nextWaiter;
							tmp.nextWaiter= thread;
						} else
							waitingState= thread;
					}
				}
			}		

			if (haveToWait)
			{
				// When the pool is exhausted, the first pass forces a garbage collection and
				// finalization, then retries before waiting. Finalized wrappers release themselves
				// back into this pool.
				if (!triedFinalization)
				{
					System.gc();
					System.runFinalization();
					triedFinalization= true;
					haveToWait= false;
				} else
				{
					boolean	interrupted= false;
					synchronized (thread) {
						try
						{
							if (dBEntityWrapperDebug) {
								debug("Waiting for a wrapper object " +
									"on state " + thread);
									}
							// A timeout of 0 waits until notified. A notification that came
							// before the wait is not waited for.
							if (!thread.justNotified)
								thread.wait(timeout);
						} catch (InterruptedException e)
						{
							if (dBEntityWrapperDebug) {
								debug("Caught interruptedException: "+ 
									e.getMessage() + ", pk = " + pKey);
									}
							interrupted= true;
						}
					}

					//
					// justNotified is set by releaseWrapperInstance; if it
					// is not set, the wait has timed out or was interrupted.
					//
					synchronized (poolLock) {
						if (dBEntityWrapperDebug)
							debug("Wokeup from the wait");

						// Waiters form a FIFO list headed by waitingState. releaseWrapperInstance
						// takes the head off the list as it notifies it; a waiter that was not
						// notified takes itself off.
						if (thread.justNotified)
						{
							thread.justNotified= false;
						} else
						{
							if (waitingState == thread)
								waitingState= thread.nextWaiter;
							else
							{
								ThreadState	tmp= waitingState;
								while (tmp.nextWaiter != thread)
									tmp= tmp.nextWaiter;
								tmp.nextWaiter= thread.nextWaiter;
							}
							if (!interrupted)
								throw new TimeoutExpiredException(
												"timeout expired waiting for an instance");
						}
					}
				}
			}
		}
	}

	public void
	releaseWrapperInstance(DBEntityEJBObject dbObj)
	{
		if (dBEntityWrapperDebug)
			debug("releaseWrapperInstance : Begin " + dbObj);
		synchronized (poolLock) {
			dbObj.beingUsed= false;
			dbObj.currentCaller= null;
			if (dbObj.transaction != null)
			{
				if (dBEntityWrapperDebug)
					debug("Releasing a wrapper instance when " +
							"transaction is not null");
				dbObj.transaction= null;
			}
			wrapperPool.add(dbObj);
			poolCount++;
			activeCount--;

			if (waitingState != null)
			{
				ThreadState	waiter= waitingState;
				// The head leaves the list as it is notified, so a second release notifies the
				// next waiter.
				waitingState= waiter.nextWaiter;
				if (dBEntityWrapperDebug)
					debug("Notifying " + waiter);
				// justNotified is set inside the waiter's own monitor. The waiter needs that
				// monitor to return from wait, so it always sees the flag.
				synchronized (waiter) {
					waiter.notify();
					waiter.justNotified= true;
				}
			}
		}
		if (dBEntityWrapperDebug)
			debug("releaseWrapperInstance : End");

	}

	public void
	setInUse(boolean value)
	{
		inUse= value;
	}


	public boolean
	getInUse()
	{
		return inUse;
	}

	public int
	getActiveCount()
	{
		return activeCount;
	}

	/**
	 *  This method is called by the home object when it is adding a
	 *  new object.
	 */

	public void
	addWrapperInstance(DBEntityEJBObject instance)
			throws RemoteException
	{
		synchronized (poolLock) {
			if (invalid) 
				throw new RemoteException("Trying to add wrapper " +
						"instance on an invalid pool");
			// Only a pool with nothing checked out can take the newly created instance. That
			// instance counts as active at once.
			if (activeCount > 0)
			{
				throw new InternalDBEntityException("there is already active " +
						"instances, that you are trying to create");
			}
			activeCount++;
			instance.setPool(this);
			instance.beingUsed= true;
			instance.dbEntityObjectDebug= dBEntityObjectDebug;
		}
	}




	public void
	removeWrapperInstance(DBEntityEJBObject dbObj)
			throws RemoteException
	{
		if (dBEntityWrapperDebug)
			debug("In removeWrapperInstance: ");
		releaseWrapperInstance(dbObj);
	}



	public void
	cleanUp()
	{
		if (dBEntityWrapperDebug)
		{
			debug("In cleanUp of DBEntityWrapperPool : " + this);
		}
	}


	public void
	debug(String str)
	{
		if (dBEntityWrapperDebug)
		{
			System.out.println("DBEntityWrapperPool: PK = " + pKey +
				", poolCount = " + poolCount + " activeCount = " +
				activeCount + ", max = " + maxPKInstances + ": " + str);
		}
	}

	public String
	toString()
	{
		return pKey.toString();
	}

	Object
	getLock()
	{
		return poolLock;
	}

	void
	markInvalid()
	{
		// Invalidation drops the idle wrappers, and later get or add calls on this pool throw
		// RemoteException.
		synchronized (poolLock) {
			invalid= true;
			wrapperPool.clear();
		}
	}
}
