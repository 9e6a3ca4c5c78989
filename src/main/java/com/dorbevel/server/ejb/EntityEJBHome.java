/*
 * Keeps, for one entity bean type, a cache of live entity wrapper objects (instances) and a pool
 * of bean contexts held in the bean descriptor and guarded by its __poolLock. getContextInstance
 * takes a pooled context, creates a new one, or waits when the active count has reached the
 * maximum. releaseContextInstance and passivateAndRelease hand contexts back to the pool and wake
 * a waiter. removeUnusedCache first trims the pool by age through removeUnusedBeanPool, then ages
 * cached wrappers and passivates idle ones. While it runs, the thread's context container is
 * temporarily set to this home.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.util.ExternalComparator;
import com.dorbevel.util.ExternalHashSet;
import com.dorbevel.util.SystemUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.ejb.EJBException;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.FinderException;
import javax.transaction.SystemException;

/**
 * This is the base class for all the entity EJB Homes. This implementation
 * keeps track of all the instances in use, and it contains the code for
 * managing the pool of available instances
 */
public abstract class EntityEJBHome extends AbstractEJBHome implements
		ExternalComparator, EntityContainer {
	/**
	 * Read once from system properties; when set, cache and state changes are traced to the
	 * console with stack traces.
	 */
	public static final boolean DEBUG_EJB_CHANGES = SystemUtils
			.getSystemBoolean("ejb.debug.state", false);
	public static final boolean DEBUG_EJB_CACHE = SystemUtils.getSystemBoolean(
			"ejb.cache.debug", false);

	/**
	 * Built with this home as its ExternalComparator, so key matching goes through the abstract
	 * equals(Object, Object) and hashCode(Object) below.
	 */
	public ExternalHashSet instances = new ExternalHashSet(this);

	public DataSourceConnectionContainer dataSourceContainer;

	private boolean hasExclusiveWriteAccess = true;
	protected int clusteringSchema = 1;
	/**
	 * Time in seconds after which the next wrapper sweep may run; it starts at 0, so the first
	 * removeUnusedCache call sweeps.
	 */
	protected int instanceCacheTimeoutNextCheck;
	/**
	 * In seconds; setCacheCheckInterval replaces this default with the descriptor's instance cache
	 * timeout.
	 */
	protected int instanceCacheTimeout = 60;
	protected int poolCacheTimeoutNextCheck;

	private IdentityGenerator identityGenerator;

	/**
	 * Tops the pool up to the descriptor's minimum, counting active and pooled contexts together;
	 * for example, min 5 with 2 pooled and 1 active creates 2. A failed creation is logged and the
	 * loop goes on, so the pool can end up short.
	 */
	public void createMinInstances() {
		getBeanDescriptor().__minimumPool = getBeanDescriptor()
				.getMinInstances();
		// __minimumPool is recorded even when the minimum is below 1 and nothing is created.
		if (getBeanDescriptor().getMinInstances() < 1)
			return;
		synchronized (getBeanDescriptor().__poolLock) {
			// The value below accounts for the active instances AND the
			// instances still in pool.
			int noOfMinInstance = getBeanDescriptor().getMinInstances()
					- (getBeanDescriptor().__pool.size() + getBeanDescriptor().__activeInstancesCount);

			if (noOfMinInstance > 0) {
				for (int i = 0; i < noOfMinInstance; i++) {
					try {
						DorbevelEntityContext context = createContextInstance();
						context.object.setEntityContext(context);
						// Seconds since the epoch; removeUnusedBeanPool compares this with the
						// pool cache timeout to decide which contexts have aged out.
						context.cacheStartTime = (int) (System
								.currentTimeMillis() / 1000);
						getBeanDescriptor().__pool.add(context);
						getBeanDescriptor().__poolCount++;
						context.setInPool(true);
					} catch (Throwable t) {
						log("Error in createMinInstances", t);
						debug("Caught Exception in createMinInstances: "
								+ t.getMessage());
					}
				}
			}
		}
	}

	/**
	 * Returns whether this home has exclusive write access to the data of its
	 * entities.
	 */
	public boolean hasExclusiveWriteAccess() {
		return hasExclusiveWriteAccess;
	}

	public void setHasExclusiveWriteAccess(boolean access) {
		hasExclusiveWriteAccess = access;
	}

	public void removeUnusedCache(boolean all) {
		int currentTime = (int) (HttpDateFormat.currentTimeMillis() / 1000);
		ThreadState state = ThreadState.getCurrentState();
		ContextContainer previousContainer = state.contextContainer;

		try {
			// Bean callbacks made during the sweep see this home as the current container; the
			// outer finally puts the previous one back.
			state.contextContainer = this;

			removeUnusedBeanPool(all);

			// Remove all the entities that exceeded the timeout since last
			// call...
			if (all || instanceCacheTimeout > 0
					&& instanceCacheTimeoutNextCheck < currentTime) {
				instanceCacheTimeoutNextCheck = currentTime
						+ instanceCacheTimeout;

				// We build a list of instances that we want to remove. Since
				// this can be in a con-current context (ie. collection) we'll
				// first have to get a collection of the objects we want to
				// cleanup and the actually run through that list and
				// passivate the objects.
				List itemsToRemove = new ArrayList();
				synchronized (instances) {
					for (Iterator iterator = instances.iterator(); iterator
							.hasNext();) {
						EntityEJBObject object = (EntityEJBObject) iterator
								.next();

						// used works as a countdown: each sweep lowers it by one, and a wrapper
						// becomes a candidate only once it reaches 0 and is not in a call.
						if (object.used > 0 && !all) {
							object.used--; // don't remove this time
						} else if (!object.isInCall()) {
							itemsToRemove.add(object);
						}
					}
				}

				// Passivation happens outside the instances lock, and isInCall is checked again
				// because a wrapper may have entered a call after it was collected.
				try {
					for (int i = 0; i < itemsToRemove.size(); i++) {
						EntityEJBObject object = (EntityEJBObject) itemsToRemove
								.get(i);

						try {
							if (!object.isInCall())
								object.removeFromCache(false, true);
						} catch (Throwable t) {
							log("Error in ejbPassivate", t);
						}
					}
				} finally {
					state.contextContainer = previousContainer;
				}
			}
		} finally {
			state.contextContainer = previousContainer;
		}
	}

	/**
	 * Lets local callers use getContextInstance by turning its RemoteException into an
	 * EJBException.
	 */
	public DorbevelEntityContext getLocalContextInstance(ThreadState state) {
		try {
			return getContextInstance(state);
		} catch (java.rmi.RemoteException e) {
			throw new javax.ejb.EJBException(e);
		}
	}

	protected DorbevelEntityContext createContextInstance() {
		DorbevelEntityContext context = new DorbevelEntityContext(this,
				createInstance());
		return context;
	}

	/**
	 * Loops under the pool lock until one of three outcomes: reuse a pooled context, wait because
	 * the maximum is reached, or create a new context.
	 */
	public DorbevelEntityContext getContextInstance(ThreadState state)
			throws java.rmi.RemoteException {
		long newCallTimeout = getBeanDescriptor().getCallTimeout();
		long startTime = System.currentTimeMillis();
		DorbevelEntityContext context = null;

		while (true) {
			synchronized (getBeanDescriptor().__poolLock) {
				// A reused context has its fields reset and is bound to this home on the remote or
				// local side, according to isRemote, before resetState prepares the bean.
				if (getBeanDescriptor().__poolCount > 0) {
					context = (DorbevelEntityContext) getBeanDescriptor().__pool
							.remove(0);

					getBeanDescriptor().__poolCount--;
					getBeanDescriptor().__activeInstancesCount++;
					context.resetFields();
					if (isRemote) {
						context.remoteHome = this;
					} else {
						context.localHome = this;
					}
					resetState(context.object);
					break;
				}

				// A maximum of 0 or less means no limit, so a new context is always created.
				if (getBeanDescriptor().getMaxInstances() > 0
						&& getBeanDescriptor().__activeInstancesCount >= getBeanDescriptor()
								.getMaxInstances()) {
					try {
						debug("Waiting for a context instance on "
								+ getBeanDescriptor().__poolLock);
						startTime = System.currentTimeMillis();
						getBeanDescriptor().__waitingForInstance++;
						// A call timeout of 0 makes wait block until notify.
						if (newCallTimeout >= 0) {
							getBeanDescriptor().__poolLock.wait(newCallTimeout);
						}
					} catch (InterruptedException interruptedException) {
						debug("Caught interruptedException: "
								+ interruptedException.getMessage());
					} finally {
						getBeanDescriptor().__waitingForInstance--;

						// The wait budget shrinks by the time spent waiting; for example, 5000 ms
						// with 2000 ms waited leaves 3000. Once it reaches 0 or below,
						// TimeoutExpiredException is thrown. This applies only when the configured
						// timeout is positive.
						if (getBeanDescriptor().getCallTimeout() > 0) {
							newCallTimeout = (newCallTimeout - (System
									.currentTimeMillis() - startTime));
							if (newCallTimeout <= 0) {
								throw new TimeoutExpiredException(
										"timeout expired waiting for an instance");
							}
						}
					}
					debug("Wokeup from the wait");
					continue;
				}

				context = createContextInstance();

				ContextContainer previousContainer = state.contextContainer;
				ApplicationServerTransaction previousTransaction = state.transaction;
				try {
					// setEntityContext runs with no transaction on the thread and with
					// inSetContext raised. The thread state is restored even if the bean throws.
					state.transaction = null;
					inSetContext = true;
					context.object.setEntityContext(context);
				} finally {
					inSetContext = false;
					state.contextContainer = previousContainer;
					state.transaction = previousTransaction;
				}
				getBeanDescriptor().__activeInstancesCount++;
				break;
			}
		}

		// Marking the context active lets releaseContextInstance accept it later.
		if (context != null)
			context.setInPool(false);
		return context;
	}

	public void releaseContextInstance(DorbevelEntityContext context) {
		if (context == null) {
			log("Null context passed to releaseContextInstance ",
					new Exception());
			return;
		}

		// A context that is already pooled is ignored, which keeps it from being added twice and
		// keeps the counters from drifting.
		if (context.getInPool())
			return;

		synchronized (context) {
			// This home's own wrapper must already be cleared, or InternalError is thrown. If the
			// wrapper for the other view is still set, the context stays out of the pool because
			// that view still uses it.
			if (isRemote) {
				if (context.remoteWrapper != null)
					throw new InternalError("Context wrapper werent nulled");
				if (context.localWrapper != null)
					return;
			} else {
				if (context.localWrapper != null)
					throw new InternalError("Context wrapper werent nulled");
				if (context.remoteWrapper != null)
					return;
			}
		}

		synchronized (getBeanDescriptor().__poolLock) {
			getBeanDescriptor().__activeInstancesCount--;
			context.cacheStartTime = (int) (System.currentTimeMillis() / 1000);
			getBeanDescriptor().__pool.add(context);
			getBeanDescriptor().__poolCount++;
			context.setInPool(true);

			// Wakes one thread blocked in getContextInstance.
			if (getBeanDescriptor().__waitingForInstance > 0) {
				debug("Notifying " + getBeanDescriptor().__poolLock);
				getBeanDescriptor().__poolLock.notify();
			}
		}
	}

	/**
	 * Does nothing unless this home's side still has a wrapper. On success the finally block
	 * detaches the wrapper from the bean and clears it, and the context is pooled. If ejbRemove or
	 * ejbPassivate throws, the bean is dropped, the error is logged, any current transaction is
	 * marked rollback-only, and the context is not pooled.
	 */
	public void passivateAndRelease(DorbevelEntityContext context,
			boolean destroy) {
		if (isRemote) {
			if (context.remoteWrapper == null)
				return;
		} else {
			if (context.localWrapper == null)
				return;
		}

		try {
			if (DEBUG_EJB_CHANGES)
				System.out.println("Entity " + context.getPrimaryKey() + " "
						+ (destroy ? "destroyed" : "passivated"));

			if (DEBUG_EJB_CHANGES)
				new Throwable().printStackTrace();

			if (destroy)
				context.object.ejbRemove();
			else
				context.object.ejbPassivate();
		} catch (Throwable t) {
			if (isRemote) {
				context.remoteWrapper = null;
			} else {
				context.localWrapper = null;
			}
			context.object = null;

			log((destroy ? "Error in ejbRemove" : "Error in ejbPassivate"), t);
			ThreadState state = ThreadState.getCurrentState();
			if (state.transaction != null) {
				try {
					state.transaction.setRollbackOnly((destroy ? "Error in ejbRemove"
							: ("Error in ejbPassivate: " + t)), t);
				} catch (SystemException e) {
				}
			}
			// a failed context is not returned to the pool
			return;
		} finally {
			if (isRemote) {
				if (context.remoteWrapper != null)
					((EntityEJBObject) context.remoteWrapper).setEntityBean(null);
				context.remoteWrapper = null;
			} else {
				if (context.localWrapper != null)
					((EntityEJBObject) context.localWrapper).setEntityBean(null);
				context.localWrapper = null;
			}
		}
		releaseContextInstance(context);
	}

	/**
	 * When the maximum exceeds 2 and cached wrappers plus pooled contexts have reached it, up to
	 * six sweeps try to make room. The object is added whether or not room was found.
	 */
	public void addInstance(EntityEJBObject object) {
		if (getBeanDescriptor().getMaxInstances() > 2
				&& instances.size() + getBeanDescriptor().__poolCount >= getBeanDescriptor()
						.getMaxInstances()) {
			for (int i = 5; i >= 0; --i) {
				if (instances.size() + getBeanDescriptor().__poolCount < getBeanDescriptor()
						.getMaxInstances())
					break;
				removeUnusedCache(false);
			}
		}

		if (DEBUG_EJB_CACHE)
			System.out.println(bindingPath + ": adding entity " + object
					+ " to cache");

		instances.add(object);
	}

	/**
	 * The cached entry found by key must be this very object; an equal key held by a different
	 * object means the cache is inconsistent, and InternalError is thrown.
	 */
	public void removeInstance(EntityEJBObject object) {
		Object existing = instances.get(object);
		if (existing != object) {
			throw new InternalError("Illegal removing from cache of " + object
					+ ", cache contains: " + instances + ", retrieved instance '"
					+ existing + "' != '" + object + "'");
		}

		if (DEBUG_EJB_CACHE) {
			System.out.println(bindingPath + ": removing entity " + object
					+ " from cache");
			new Throwable().printStackTrace();
		}

		instances.remove(object);
	}

	protected abstract EntityBean createInstance();

	protected abstract void resetState(EntityBean object);

	public abstract EJBObject getEJBObject(Object primaryKey)
			throws EJBException, FinderException, RemoteException;

	public Set getInstances() {
		return instances;
	}

	public void setContainer(EJBContainer container,
			EJBPackageDeployment ejbPackage, Map roleMappingsByName,
			int clusteringMode) {
		super.setContainer(container, ejbPackage, roleMappingsByName);
		clusteringSchema = clusteringMode;
	}

	/**
	 * Finds the descriptor whose home wrapper class name matches this runtime class, then walks a
	 * ':'-separated path. For "address:city", "address" is resolved by getContainerManagedField
	 * and "city" by getPropertyField. A missing child throws RuntimeException, and null is
	 * returned when no descriptor matches.
	 */
	protected FieldPersistenceManager getFieldPersistenceManager(String fieldName) {
		try {
			List beans = ejbPackage.getPackage().getBeans();
			for (int i = 0; i < beans.size(); i++) {
				BeanDescriptor descriptor = (BeanDescriptor) beans.get(i);

				if (descriptor instanceof ExposableBeanDescriptor) {
					String homeClassName = getClass().getName();
					if (homeClassName
							.equals(((ExposableBeanDescriptor) descriptor)
									.getHomeWrapperClassName())) {
						EntityBeanDescriptor entityBeanDescriptor = (EntityBeanDescriptor) descriptor;
						ContainerManagedField fields = null;
						// field names are nested with ':' separators
						StringTokenizer tokenizer = new StringTokenizer(
								fieldName, ":");
						while (tokenizer.hasMoreTokens()) {
							String nextToken = tokenizer.nextToken();

							if (fields == null) {
								fields = entityBeanDescriptor
										.getContainerManagedField(nextToken,
												entityBeanDescriptor);
							} else {
								ContainerManagedField parent = fields;
								fields = fields.getPropertyField(nextToken);
								if (fields == null) {
									throw new RuntimeException("Field '"
											+ parent.getName()
											+ "' does not have a child named '"
											+ nextToken + "'");
								}
							}
						}

						return fields.getPersistenceManager();
					}
				}
			}
		} catch (InstantiationException e) {
			throw new RuntimeException("Instantiation error: " + e.getMessage());
		}

		return null;
	}

	/**
	 * Chooses the smaller positive timeout, converted to milliseconds. Instance 60 with pool 30
	 * gives 30000, instance 0 with pool 30 gives 30000, and instance 60 with pool 0 gives 60000.
	 * When both are 0 or less, cacheCheckInterval stays unchanged.
	 */
	public void setCacheCheckInterval() {
		int poolCacheTimeout = getBeanDescriptor().getPoolCacheTimeout();
		instanceCacheTimeout = ((EntityBeanDescriptor) getBeanDescriptor())
				.getInstanceCacheTimeout();
		if (instanceCacheTimeout > 0) {
			this.cacheCheckInterval = instanceCacheTimeout * 1000L;
		}
		if ((instanceCacheTimeout <= 0 && poolCacheTimeout > 0)
				|| (poolCacheTimeout < instanceCacheTimeout && poolCacheTimeout > 0)) {
			this.cacheCheckInterval = poolCacheTimeout * 1000L;
		}
	}

	public static final long getCurrentTime() {
		return HttpDateFormat.currentTimeMillis();
	}

	/**
	 * Removes pooled contexts older than the pool cache timeout but keeps the minimum unless all
	 * is set. With 8 pooled and a minimum of 3, at most 5 of the aged ones go.
	 */
	protected void removeUnusedBeanPool(boolean all) {
		debug("In removeUnsedBeanPool; all = " + all);

		int currentTime = (int) (HttpDateFormat.currentTimeMillis() / 1000);
		ThreadState state = ThreadState.getCurrentState();
		ContextContainer previousContainer = state.contextContainer;

		try {
			state.contextContainer = this;

			if (all
					|| getBeanDescriptor().getPoolCacheTimeout() > 0
					&& poolCacheTimeoutNextCheck < currentTime) {
				poolCacheTimeoutNextCheck = currentTime
						+ getBeanDescriptor().getPoolCacheTimeout();

				synchronized (getBeanDescriptor().__poolLock) {
					// Here we must take care of not stopping too many
					int noOfInstances = getBeanDescriptor().__pool.size()
							- (all ? 0 : getBeanDescriptor().getMinInstances());
					boolean isRemoved = false; // one or more removed?

					// The index advances only when nothing was removed, since a removal shifts the
					// next entry into position i. A failed unsetEntityContext also advances it,
					// leaving that context in the pool.
					for (int i = 0; i < getBeanDescriptor().__pool.size()
							&& noOfInstances > 0;) {
						DorbevelEntityContext instanceFromPool = (DorbevelEntityContext) getBeanDescriptor().__pool
								.get(i);
						if (all
								|| (currentTime - instanceFromPool.cacheStartTime >= getBeanDescriptor()
										.getPoolCacheTimeout())) {
							try {
								instanceFromPool.object.unsetEntityContext();

								getBeanDescriptor().__pool.remove(i);
								getBeanDescriptor().__poolCount--;
								noOfInstances--;
								isRemoved = true;

							} catch (Throwable t) {
								i++;
								log("Error in unsetEntityContext", t);
							}
						} else {
							// only inc when we dont remove an instance:
							// the list is shifted when removing an entry
							i++;
						}
						// The time is refreshed on each step, so a long pass still judges age
						// against the current clock.
						currentTime = (int) (System.currentTimeMillis() / 1000);
					}

					// These are free...
					if (getBeanDescriptor().__waitingForInstance > 0
							&& isRemoved) {
						debug("Notifying " + getBeanDescriptor().__poolLock);
						getBeanDescriptor().__poolLock.notify();
					}
				}
			}
		} finally {
			state.contextContainer = previousContainer;
		}
	}

	/**
	 * Created on first request and reused after that.
	 */
	public IdentityGenerator getIdentityGenerator() {
		if (identityGenerator == null)
			identityGenerator = new DefaultIdentityGenerator(container);
		return identityGenerator;
	}

	public boolean __isLocal() {
		return false;
	}

	public abstract EntityEJBObject createBeanWrapperInstance(
			DorbevelEntityContext context, boolean isLocalInterface);

	/**
	 * Key equality for the instances set: entries match when their keys are equal under this
	 * method and hashCode(Object).
	 */
	public abstract boolean equals(Object key1, Object key2);

	public abstract int hashCode(Object key);

	public abstract AbstractEJBObject getWrapperByPK(
			ApplicationServerTransaction tx, Object pk)
			throws java.rmi.RemoteException;

	public abstract AbstractEJBObject getLazyInstance(Object pk)
			throws java.rmi.RemoteException;
}
