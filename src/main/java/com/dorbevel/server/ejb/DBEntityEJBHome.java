/*
 * Hands out entity wrapper objects through a Hashtable that maps each primary key to its own
 * DBEntityWrapperPool. getWrapperInstance looks up or creates the key's pool, takes a wrapper from
 * it, then binds the wrapper to this home and exports it. New wrappers come from
 * createWrapperInstance, which reuses a context already cached by the current transaction if there
 * is one. addWrapperInstance registers the wrapper of a newly created entity.
 * removeWrapperInstance, removePKPool and removeUnusedCache take pools out of the map. A null
 * instancePool switches caching off, and wrappers are then built per call.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.http.HttpDateFormat;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.ejb.DuplicateKeyException;

abstract public class DBEntityEJBHome extends EntityEJBHome
								implements DummyRemote
{
	/**
	 * Primary key to DBEntityWrapperPool. It also serves as the lock for every map change, and
	 * null means the wrapper cache is off.
	 */
	protected Hashtable			instancePool= new Hashtable();
	protected Object 			instancePoolLock= new Object();
	/**
	 * Number of wrappers each new pool pre-creates. A max of 0 is read by the pool as no limit.
	 */
	protected int				minPKInstances;
	protected int				maxPKInstances;
	protected boolean			beingUsed;
	/**
	 * Counter behind getNextID, starting at 0.
	 */
	private long				currentID= 0;

	/**
	 * This method exports the wrapper objects
	 */
	public abstract void exportObject(DBEntityEJBObject context);


	/**
	 * Read once at class load; Boolean.getBoolean is true only when the system property equals
	 * "true", ignoring case.
	 */
	private static boolean dbEntityHomeDebug= Boolean.getBoolean("DBEntityHomeDebug");
	private static boolean dbEntityWrapperDebug= Boolean.getBoolean("DBEntityWrapperDebug");
	private static boolean dBEntityObjectDebug= Boolean.getBoolean("DBEntityObjectDebug");

	public void
	setMinPKInstances(int val)
	{
		minPKInstances= val;
	}

	// Passing true drops the wrapper cache; wrappers are then created per call.
	public void
	setDisableWrapperCache(boolean value)
	{
		// Passing false has no effect, so once the cache is dropped it stays off.
		if (value == true)
			instancePool= null;
	}

	public void
	setMaxPKInstances(int val)
	{
		maxPKInstances= val;
	}

	public int
	getMinPKInstances()
	{
		return minPKInstances;
	}

	public int
	getMaxPKInstances()
	{
		return maxPKInstances;
	}

	public boolean
	getDisableWrapperCache()
	{
		return (instancePool == null);
	}

	private final DBEntityEJBObject
	getWrapperInstanceNoCache(Object pKey, boolean create)
			throws RemoteException
	{
		// Without a cache there is no existing wrapper to look up, so a lookup that may not create
		// returns null.
		if (create == false)
			return null;

		DBEntityEJBObject		obj= createWrapperInstance(pKey);
		return obj;
	}



	public final DorbevelEntityContext
	getContextInstanceTx(ThreadState thread, Object pKey)
			throws RemoteException
	{
		DorbevelEntityContext	_context= null;

		// Reusing the transaction's cached context lets wrappers for the same key within one
		// transaction share a context. It is pinned with canBeReleased false and given this home
		// on the matching remote or local side if that side is unset.
		if (thread.transaction != null)
			_context= thread.transaction.getCachedContextInstance(this, pKey);
		if (_context != null)
		{
			_context.canBeReleased= false;
			if (isRemote && _context.remoteHome == null)
				_context.remoteHome= this;
			if (!isRemote && _context.localHome == null)
				_context.localHome= this;
		}
		else
			_context= getContextInstance(thread);
		return _context;
	}

	final DBEntityEJBObject
	createWrapperInstance(Object pKey)
			throws RemoteException
	{
		ThreadState			thread= ThreadState.getCurrentState();
		DorbevelEntityContext	context= getContextInstanceTx(thread, pKey);
		DBEntityEJBObject		dbObj= 
			(DBEntityEJBObject)createBeanWrapperInstance(context, true);

		// The wrapper starts idle and still needing activation; the pool sets beingUsed when it
		// hands the wrapper out.
		dbObj.needToActivate= true;
		dbObj.pKey= pKey;
		dbObj.beingUsed= false;
		dbObj.newMode= true;
		dbObj.dbEntityObjectDebug= dBEntityObjectDebug;

		// Wrappers on a pinned context are recorded once in its wrapList; the contains check keeps
		// repeat adds out.
		if (!context.canBeReleased)
		{
			if (!context.wrapList.contains(dbObj))
				context.wrapList.add(dbObj);
		}
		return dbObj;
	}

	public DBEntityEJBObject
	getWrapperInstance(Object pKey, long timeout, boolean create)
			throws RemoteException
	{
		DBEntityEJBObject	_obj= _getWrapperInstance(pKey, timeout, create);

		if (_obj != null)
		{
			// Home binding and export happen on every handout, reused pooled wrappers included.
			_obj.home= this;
			exportObject(_obj);
		}
		return _obj;
	}





	/**
	 * Takes a wrapper out of the pool for this PK value, creating the pool
	 * first if it doesn't exist and create is true.
	 */

	private DBEntityEJBObject
	_getWrapperInstance(Object pKey, long timeout, boolean create)
			throws RemoteException
	{
		if (dbEntityHomeDebug)
		{
			debug("getWrapperInstance begin: pKey = " + pKey +
					", create = " + create);
		}
		if (instancePool == null)
			return getWrapperInstanceNoCache(pKey, create);

		DBEntityWrapperPool 	pkPool= null;
		DBEntityEJBObject	dbObj= null;

		try {

			// Lookup-or-create under the map lock means two threads asking for a new key share one
			// pool. Setting inUse before the lock is released keeps removeUnusedCache from
			// collecting the pool while this thread waits on it.
			synchronized (instancePool) {
				pkPool= (DBEntityWrapperPool)instancePool.get(pKey);

				if (pkPool == null) {
					if (create == false)
						return null;
					pkPool= new DBEntityWrapperPool(this, pKey, 
							dbEntityWrapperDebug);
					instancePool.put(pKey, pkPool);
				}
				pkPool.setInUse(true);
			}

			// The wait for a free wrapper runs outside the map lock, so requests for other keys
			// are not blocked.
			dbObj= pkPool.getWrapperInstance(timeout);
			dbObj.setCachingOn();
		} catch (Exception e)
		{
			e.printStackTrace();
			throw new RemoteException(e.getMessage());
		} finally
		{
			if (pkPool != null)
				pkPool.setInUse(false);
		}
		return dbObj;
	}

	/**
	 * Registers a wrapper for a new primary key in a new pool.
	 */

	public void
	addWrapperInstance(Object pKey, DBEntityEJBObject instance)
			throws DuplicateKeyException, RemoteException
	{
		if (dbEntityHomeDebug)
		{
			debug("addWrapperInstance begin: pKey = " + pKey);
		}
		// Binding and export happen before the cache check, so they also apply when the cache is
		// off.
		if (instance != null)
		{
			instance.home= this;
			instance.pKey= pKey;
			exportObject(instance);
		}

		if (instancePool == null)
			return ;
		DBEntityWrapperPool 	pkPool= null;
		synchronized (instancePool) {
			pkPool= (DBEntityWrapperPool)instancePool.get(pKey);
			// A pool that already exists means wrappers for this key exist already, so a second
			// create is refused.
			if (pkPool != null)
				throw new DuplicateKeyException("Create is called more than once");
			pkPool= new DBEntityWrapperPool(this, pKey, dbEntityWrapperDebug);
			instancePool.put(pKey, pkPool);
		}
		// The pool counts the instance as active, so cleanup will not drop the pool while it is
		// held.
		pkPool.addWrapperInstance(instance);
	}


	/**
	 * Removes the instance from the cache
	 */

	public void
	removeWrapperInstance(EntityEJBObject obj)
			throws RemoteException
	{
		if (dbEntityHomeDebug)
		{
			debug("removeWrapperInstance: " + bindingPath + ": removing entity " +
					obj + " from cache");
		}
		if (instancePool == null)
			return ;
		DBEntityEJBObject 	ejbObject= (DBEntityEJBObject)obj;

		synchronized (instancePool) {
			// The lookup uses the key of the wrapper's own pool. If the wrapper's pool is not the
			// mapped one, only a message is printed, and the mapped pool is used from then on.
			DBEntityWrapperPool 	pkPool= 
					(DBEntityWrapperPool)instancePool.get(ejbObject.pkPool.pKey);

			if (ejbObject.pkPool != pkPool)
			{
				System.out.println("An internal error has occured while " +
						"manipulating the entity bean pool");
			}
			if (pkPool == null)
				return ;
			// Releasing puts the wrapper back and lowers the active count; the pool's lock is then
			// held for the check, so the key's entry is dropped only when no wrapper is out.
			pkPool.removeWrapperInstance(ejbObject);


			//
			//  Remove the pool if there is no users
			//

			synchronized (pkPool.getLock()) {
				if (pkPool.getActiveCount() == 0)
				{
					if (dbEntityHomeDebug)
						debug("Removing instance pool " + pkPool);
					instancePool.remove(pkPool.pKey);
				}
			}
		}
	}


	/**
	 * Removes the pool for the wrapper's primary key and marks it invalid,
	 * so that the next request for that key gets a new pool.
	 */

	public void
	removePKPool(DBEntityEJBObject dbObj)
			throws RemoteException
	{
		if (instancePool == null)
			return ;
		if (dbEntityHomeDebug)
		{
			debug("Removing the pool for PK  = " + dbObj.pkPool.pKey +
					", object = " + dbObj);
		}

		synchronized (instancePool) {
			// The key is unmapped so the next request builds a new pool. markInvalid empties the
			// old pool and makes later get and add calls on it throw.
			DBEntityWrapperPool 	pkPool=
				(DBEntityWrapperPool)instancePool.remove(dbObj.pkPool.pKey);

			if (pkPool == null)
			{
				System.out.println("Trying to remove a pool for pKey, " +
							"that doesn't exist");
				throw new InternalDBEntityException("Trying to remove a pool " +
							"for pKey, that doesn't exist");
			}
			pkPool.markInvalid();
		}

	}

	public void
	debug(String str)
	{
		if (dbEntityHomeDebug)
			System.out.println("DBEntityEJBHome: " + this + ": " + str);
	}

	public
	void removeUnusedCache(boolean forceRemoveAll)
	{
		if (dbEntityHomeDebug)
		{
			debug("In removeUnusedCache");
		}
		// Whole seconds since the epoch, cast to int.
		int					currentTime= (int)(HttpDateFormat.currentTimeMillis()/1000);

		ThreadState			thread= ThreadState.getCurrentState();
		ContextContainer	oldContainer= thread.contextContainer;
		try
		{
			// The current thread's container is switched to this home for the cleanup and restored
			// in finally.
			thread.contextContainer= this;
			removeUnusedBeanPool(forceRemoveAll);
			// Bean pool cleanup runs on every call; the wrapper cache is swept only when forced or
			// once a positive timeout has passed. With timeout 60 and next check 1000, a call at
			// 1000 returns and one at 1001 sweeps and sets the next check to 1061.
			if (!forceRemoveAll && (instanceCacheTimeout <= 0 ||
									instanceCacheTimeoutNextCheck >= currentTime))
				return ;

			if (instancePool == null)
				return ;

			if (dbEntityHomeDebug)
				debug("instanceCache interval expired. Trying to cleanUp");

			instanceCacheTimeoutNextCheck= currentTime + instanceCacheTimeout;

			// Remove cached instance
			DBEntityWrapperPool 	pkPool= null;
			List					itemsToRemove= new ArrayList();
			// Pools are collected first and removed after the enumeration ends.
			synchronized (instancePool) {
				Enumeration		e= instancePool.elements();
				while (e.hasMoreElements())
				{
					pkPool= (DBEntityWrapperPool)e.nextElement();
					synchronized (pkPool.getLock()) {
						// Pools being fetched from, or with wrappers handed out, are kept.
						if (pkPool.getInUse())
							continue;
						if (pkPool.getActiveCount() > 0)
							continue;
						if (dbEntityHomeDebug)
							debug("found a pkPool to be removed" + pkPool);
						itemsToRemove.add(pkPool);
					}
				}

				for (int i=0; i< itemsToRemove.size(); i++)
				{
					pkPool= (DBEntityWrapperPool)itemsToRemove.get(i);
					// A failure on one pool is logged and the loop goes on to the rest.
					try
					{
						instancePool.remove(pkPool.pKey);
						pkPool.markInvalid();
						pkPool.cleanUp();
					} catch (Throwable t)
					{
						log("Error in removing the pk pool", t);
					}
				}
			}
		} finally
		{
			thread.contextContainer= oldContainer;
		}
	}

	/**
	 * Synchronized so concurrent callers get distinct ids; the value ends each wrapper's instance
	 * key.
	 */
	public synchronized long
	getNextID()
	{
		return currentID++;
	}


}
