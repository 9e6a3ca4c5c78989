/*
 * Base class for entity-bean wrappers. It ties a wrapper to its entity context and home, and takes
 * the bean through transaction prepare and end, eviction from the home's instance cache, and
 * reactivation. Most entry points bracket their work with a start-call/end-call pair whose
 * returned reentrant flag must be passed back, and they point the thread's ThreadState context
 * container (and sometimes its transaction) at this wrapper's home, restoring it in a finally
 * block. newMode chooses between two eviction paths, and chains of wrappers linked by __getTrail
 * resolve to their last link, the core instance, which carries the call and the state.
 */
package com.dorbevel.server.ejb;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.http.HttpDateFormat;
import com.dorbevel.transaction.MarshallingXAException;
import com.dorbevel.util.ExternalHashSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import javax.ejb.EJBException;
import javax.ejb.EJBObject;
import javax.ejb.EntityBean;
import javax.ejb.NoSuchEntityException;
import javax.ejb.NoSuchObjectLocalException;
import javax.ejb.RemoveException;
import javax.jms.JMSException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.xa.XAException;

public abstract class EntityEJBObject extends AbstractEJBObject {
   public DorbevelEntityContext context;
   /**
    * Set to 5 by both constructors and by startCallInit; nothing else in this class changes it.
    */
   protected byte used;
   /**
    * When set, the call paths below reactivate the wrapper even though a bean is attached, just as
    * they do when getEntityBean() is null.
    */
   public boolean _lazy;

   public EntityEJBObject() {
      super();
      this.used = 5;
      this._lazy = false;
   }

   /**
    * Only _isRemote is recorded; this constructor does not use the context and init arguments.
    */
   public EntityEJBObject(DorbevelEntityContext context, boolean init, boolean _isRemote) {
      super();
      this.used = 5;
      this._lazy = false;
      this.isRemote = _isRemote;
   }

   /**
    * Saves the bean's state for the given transaction while holding a call on the wrapper, with
    * the thread's context container pointed at this home. If the save fails, the error is logged,
    * the wrapper is evicted from the cache, and an XAException with XAER_RMERR carrying the
    * original cause is thrown. The container is restored in every case.
    */
   public void prepare(ApplicationServerTransaction transaction) throws XAException {
      ThreadState state = ThreadState.getCurrentState();
      ContextContainer previousContainer = state.contextContainer;

      try {
         try {
            state.contextContainer = this.getMyHome();
            // The flag returned here must reach endCall in the finally below, whether or not the
            // save succeeds.
            boolean reentrant = this.startCall(state, 90000L, true);

            try {
               this.saveState(transaction);
            } catch (Throwable t) {
               this.getMyHome().log(t);
               state = ThreadState.getCurrentState();
               ContextContainer previous = state.contextContainer;

               try {
                  state.contextContainer = this.getEJBHome_X();
                  ExternalHashSet hs = ((EntityEJBHome)this.getMyHome()).instances;
                  synchronized(hs) {
                     // The entry is evicted only if the set's entry for this wrapper is this very
                     // object, not a different wrapper that the set matches to it.
                     if (hs.get(this) == this) {
                        this.removeFromCache(false, true);
                     }
                  }
               } catch (RemoteException e) {
                  this.log("Error in ejbPassivate", t);
               } finally {
                  state.contextContainer = previous;
               }

               // Thrown after the eviction attempt, so the cache is already cleaned when the
               // transaction sees the failure.
               throw new MarshallingXAException(XAException.XAER_RMERR, t);
            } finally {
               this.endCall(reentrant);
            }
         } finally {
            state.contextContainer = previousContainer;
         }

      } catch (RemoteException e) {
         // Covers RemoteExceptions raised outside the save itself, such as from starting or ending
         // the call.
         throw new MarshallingXAException(XAException.XAER_RMERR, e);
      }
   }

   /**
    * Precondition: this.transaction is set, or the final block throws InternalError. With a null
    * context it returns early and the transaction is left as is. A wrapper that the eviction after a
    * rollback hands back to its pool has its transaction freed there.
    */
   public synchronized void endTransaction(ThreadState state, boolean success) throws XAException {
      ContextContainer previousContainer = state.contextContainer;
      // Captured before the null-context check, so the final block can tell whether a transaction
      // was attached when the call began.
      ApplicationServerTransaction ending = this.transaction;
      if (this.context == null) {
         return;
      }

      EntityEJBHome gHome = (EntityEJBHome)this.getMyHome();
      EntityEJBObject gWrapper;
      // The context's current wrapper for this side, remote or local, decides below whether this
      // object is the one to evict.
      if (this.isRemote) {
         gWrapper = (EntityEJBObject)this.context.remoteWrapper;
      } else {
         gWrapper = (EntityEJBObject)this.context.localWrapper;
      }

      try {
         state.contextContainer = gHome;
         // On rollback, when a bean is attached and the home has exclusive write access,
         // loadState(null) reloads the bean's state, with the thread's transaction temporarily set
         // to this wrapper's transaction.
         if (!success) {
            try {
               if (this.getEntityBean() != null && gHome.hasExclusiveWriteAccess()) {
                  ApplicationServerTransaction stateTransaction = state.transaction;

                  try {
                     state.transaction = this.transaction;
                     this.loadState(null);
                  } finally {
                     state.transaction = stateTransaction;
                  }
               }
            } catch (NoSuchEntityException nsee) {
               ApplicationServerTransaction stateTransaction = state.transaction;

               try {
                  state.transaction = this.transaction;
                  this.removeFromCache(false, true);
               } catch (RemoteException e) {
                  this.log("Error in ejbPassivate", e);
               } finally {
                  state.transaction = stateTransaction;
               }
            } catch (Throwable t) {
               gHome.log("Error loading state", t);
               ApplicationServerTransaction stateTransaction = state.transaction;

               try {
                  state.transaction = this.transaction;
                  this.removeFromCache(false, true);
               } catch (RemoteException e) {
                  this.log("Error in ejbPassivate", e);
               } finally {
                  state.transaction = stateTransaction;
               }

               throw new MarshallingXAException(XAException.XAER_RMERR, t);
            }
         }

         // Without exclusive write access, the context's current wrapper is evicted at the end of
         // every transaction, committed or rolled back. Other wrappers on the same context are
         // left in place.
         if (!gHome.hasExclusiveWriteAccess() && gWrapper == this) {
            ApplicationServerTransaction stateTransaction = state.transaction;

            try {
               state.transaction = this.transaction;
               if (this.newMode) {
                  // newMode picks the eviction path, just as removeFromCache does internally.
                  this.removeFromCacheNew(false, true);
               } else {
                  this.removeFromCache(false, true);
               }
            } catch (RemoteException e) {
               this.log("Error in ejbPassivate", e);
            } finally {
               state.transaction = stateTransaction;
            }
         }
      } finally {
         // This block runs even after an XAException is thrown. It clears the transaction and, if
         // no call is in progress, hands on to the next waiting caller.
         synchronized(this) {
            if (ending == null) {
               throw new InternalError("TX was null");
            }

            this.transaction = null;
            if (this.currentCaller == null) {
               this.notifyNextCaller();
            }
         }

         state.contextContainer = previousContainer;
      }
   }

   /**
    * Reads one object through an EJBInputStream bound to the given home; the stream is not closed
    * here.
    */
   public static Object deSerialize(AbstractEJBHome home, InputStream basicIn) throws IOException, ClassNotFoundException {
      ObjectInputStream in = new EJBInputStream(basicIn, home);
      Object object = in.readObject();
      return object;
   }

   /**
    * Serializes the object into memory with EJBOutputStream and binds the bytes to parameter pos
    * as a binary stream of their exact length. An IOException becomes an SQLException that keeps
    * only the message.
    */
   public static void storeObject(PreparedStatement statement, int pos, Object object) throws SQLException {
      try {
         ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
         EJBOutputStream out = new EJBOutputStream(byteOut);
         out.writeObject(object);
         out.close();
         byte[] data = byteOut.toByteArray();
         statement.setBinaryStream(pos, new ByteArrayInputStream(data), data.length);
      } catch (IOException e) {
         throw new SQLException("Serialization error: " + e.getMessage());
      }
   }

   /**
    * Builds the home's binding path plus the primary key; for example, a path of orders and a key
    * of 42 gives "orders 42". With no key yet it gives "[New orders entity]". The path is filled
    * in only when the context has a home on this wrapper's side; otherwise it stays empty.
    */
   public String toString() {
      String ejbName = "";
      if (this.context != null) {
         if (this.isRemote) {
            if (this.context.remoteHome != null) {
               ejbName = this.getMyHome().bindingPath;
            }
         } else if (this.context.localHome != null) {
            ejbName = this.getMyHome().bindingPath;
         }
      }

      try {
         if (this.getPrimaryKey_X() != null) {
            return ejbName + " " + this.getPrimaryKey_X().toString();
         }

         return "[New " + ejbName + " entity]";
      } catch (RemoteException e) {
         return super.toString();
      }
   }

   /**
    * Evicts the wrapper after its transaction has finished. Like endTransaction, it then clears
    * the transaction and hands on to the next waiting caller. The state argument is replaced by
    * the current thread's state, and a missing transaction raises InternalError only after the
    * eviction has run.
    */
   public void removeAfterTransaction(ThreadState state) {
      if (this.context == null) {
         return;
      }

      EntityEJBHome gHome = (EntityEJBHome)this.getMyHome();
      state = ThreadState.getCurrentState();
      ContextContainer previousContainer = state.contextContainer;
      state.contextContainer = gHome;
      // gHome was just assigned, so this tests whether getMyHome returned no home.
      if (state.contextContainer == null) {
         throw new InternalError("Context's home was null");
      } else {
         try {
            try {
               this.removeFromCache(false, true);
            } catch (RemoteException e) {
               gHome.log("Error in ejbPassivate", e);
            }
         } finally {
            state.contextContainer = previousContainer;
            synchronized(this) {
               if (this.transaction == null) {
                  throw new InternalError("TX was null");
               } else {
                  this.transaction = null;
                  if (this.currentCaller == null) {
                     this.notifyNextCaller();
                  }

               }
            }
         }

      }
   }

   public void log(String message, Throwable t) {
      this.getMyHome().log(message, t);
   }

   protected void startCallInit() {
      this.used = 5;
   }

   public static final long getCurrentTime() {
      return HttpDateFormat.currentTimeMillis();
   }

   /**
    * Local-view counterpart of removeFromCache. It branches on newMode the same way but holds the
    * call with startCallLocal/endCallLocal and throws no RemoteException.
    */
   public final void removeFromCacheLocal(boolean destroy, boolean doCall) {
      if (this.newMode) {
         this.removeFromCacheNewLocal(destroy, doCall);
      } else {
         boolean recursiveCall = false;
         if (doCall) {
            recursiveCall = this.startCallLocal(ThreadState.getCurrentState(), 90000L, true);
         }

         try {
            this.removeFromCacheCore(destroy);
         } finally {
            if (doCall) {
               this.endCallLocal(recursiveCall);
            }

         }

      }
   }

   /**
    * Evicts this wrapper from the home's cache. With doCall true the work is bracketed by a call
    * on this wrapper; with false no call is taken. destroy selects ejbRemove rather than
    * ejbPassivate behaviour on release, as the error text in the core shows.
    */
   public final void removeFromCache(boolean destroy, boolean doCall) throws RemoteException {
      if (this.newMode) {
         this.removeFromCacheNew(destroy, doCall);
      } else {
         boolean recursiveCall = false;
         if (doCall) {
            recursiveCall = this.startCall(ThreadState.getCurrentState(), 90000L, true);
         }

         try {
            this.removeFromCacheCore(destroy);
         } finally {
            if (doCall) {
               this.endCall(recursiveCall);
            }

         }

      }
   }

   /**
    * Runs under the lock on the home's instance set, the same lock prepare takes before its
    * eviction check. A failed release marks the thread's transaction (if there is one)
    * rollback-only and is logged, but removeInstance still runs.
    */
   private void removeFromCacheCore(boolean destroy) {
      EntityEJBHome gHome = (EntityEJBHome)this.getMyHome();
      ExternalHashSet instances = gHome.instances;
      synchronized(instances) {
         try {
            this.releaseContext(destroy);
         } catch (Throwable t) {
            ThreadState state = ThreadState.getCurrentState();
            if (state.transaction != null) {
               try {
                  state.transaction.setRollbackOnly("Error in " + (destroy ? "ejbRemove" : "ejbPassivate") + ": " + t, t);
               } catch (SystemException e) {
                  gHome.log(e);
               }
            }

            gHome.log(t);
         }

         gHome.removeInstance(this);
      }
   }

   /**
    * Unlike removeFromCacheCore, this takes no lock on the instance set and never calls
    * removeInstance. After releasing the context it removes the wrapper instance only when the
    * thread has a transaction whose status is not committed and the wrapper is still being used.
    * If the status cannot be read, a RemoteException is thrown.
    */
   public final void removeFromCacheNew(boolean destroy, boolean doCall) throws RemoteException {
      EntityEJBHome gHome = (EntityEJBHome)this.getMyHome();
      boolean recursiveCall = false;
      if (doCall) {
         recursiveCall = this.startCall(ThreadState.getCurrentState(), 90000L, true);
      }

      try {
         ThreadState state = ThreadState.getCurrentState();

         try {
            this.releaseContext(destroy);
         } catch (Throwable t) {
            if (state.transaction != null) {
               try {
                  state.transaction.setRollbackOnly("Error in " + (destroy ? "ejbRemove" : "ejbPassivate") + ": " + t, t);
               } catch (SystemException e) {
                  gHome.log(e);
               }
            }

            gHome.log(t);
         }

         if (state.transaction != null) {
            try {
               int status = state.transaction.getStatus();
               // This path requires the object
               // to be a DBEntityEJBObject and the home a DBEntityEJBHome, or the casts throw
               // ClassCastException. Without a transaction the wrapper instance is not removed.
               if (status != Status.STATUS_COMMITTED && ((DBEntityEJBObject)this).isBeingUsed()) {
                  ((DBEntityEJBHome)gHome).removeWrapperInstance(this);
               }
            } catch (SystemException se) {
               throw new RemoteException("Failed to get the transaction status, got javax.transaction.SystemException.");
            }
         }
      } finally {
         if (doCall) {
            this.endCall(recursiveCall);
         }

      }

   }

   /**
    * Local-view form: a RemoteException is rethrown as EJBException.
    */
   public final void removeFromCacheNewLocal(boolean destroy, boolean doCall) {
      try {
         this.removeFromCacheNew(destroy, doCall);
      } catch (RemoteException e) {
         throw new EJBException(e);
      }
   }

   /**
    * Acts only when there is a context, the context allows release, and a bean is attached. It
    * then hands the context back through the home's passivateAndRelease and detaches the bean, so
    * a second call does nothing.
    */
   public void releaseContext(boolean destroy) {
      if (this.context == null) {
      } else if (!this.context.canBeReleased) {
      } else if (this.getEntityBean() == null) {
      } else {
         EntityEJBHome gHome = (EntityEJBHome)this.getMyHome();
         gHome.passivateAndRelease(this.context, destroy);
         this.setEntityBean(null);
      }
   }

   /**
    * A wrapper that is collected while it still holds a bean passivates the bean (destroy is
    * false) rather than removing it.
    */
   protected void finalize() {
      if (this.getEntityBean() != null) {
         this.releaseContext(false);
      }

   }

   /**
    * Local-view form of saveState: both checked exceptions become EJBException.
    */
   public void saveStateLocal(ApplicationServerTransaction transaction) {
      try {
         this.saveState(transaction);
      } catch (RemoteException e) {
         throw new EJBException(e);
      } catch (SQLException e) {
         throw new EJBException(e);
      }
   }

   /**
    * endTransaction calls this with null after a rollback, with the thread's transaction set to
    * this wrapper's transaction.
    */
   public abstract void loadState(ApplicationServerTransaction transaction) throws SQLException, ClassNotFoundException, IOException, RemoteException;

   /**
    * prepare calls this with the committing transaction; any failure there evicts the wrapper.
    */
   public abstract void saveState(ApplicationServerTransaction transaction) throws SQLException, RemoteException;

   public abstract EntityBean getEntityBean();

   public abstract void setEntityBean(EntityBean bean);

   /**
    * Acts only for clustering schema 2, where it asks the cluster service, if one is set, to flush
    * this entity by binding path and primary key. Schema 1 and any other value do nothing. A JMS
    * failure is logged; a RemoteException is dropped without logging.
    */
   protected void stateChanged(ApplicationServerTransaction transaction) {
      EntityEJBHome gHome = (EntityEJBHome)this.getMyHome();

      switch(gHome.clusteringSchema) {
      case 1:
      default:
         break;
      case 2:
         try {
            if (gHome.container.clusterService != null) {
               gHome.container.clusterService.flushEJB(gHome.bindingPath, this.getPrimaryKey_X());
            }
         } catch (JMSException e) {
            gHome.log("Error broadcasting entity update to cluster", e);
         } catch (RemoteException e) {
         }
      }

   }

   /**
    * Uses the primary key's hash, or 0 for a new entity without a key or when the key cannot be
    * read, so all such wrappers share one hash value.
    */
   public int hashCode() {
      try {
         Object primaryKey = this.getPrimaryKey_X();
         return primaryKey == null ? 0 : primaryKey.hashCode();
      } catch (RemoteException e) {
         return 0;
      }
   }

   /**
    * Sets a one-to-one relationship field on the core instance at the end of the trail. Inside a
    * transaction, the core instance is registered with the transaction and bound to it before the
    * update, and the save is left to the transaction. Without a transaction, the change is saved
    * at once with saveState(null). The call is always released on the core instance.
    */
   public void __updateOneToOne(String name, Object value) {
      ThreadState state = ThreadState.getCurrentState();
      boolean reentrant = this.__allocateCoreInstance(state, 90000L, true);
      EntityEJBObject coreInstance = this.__getCoreInstance();

      try {
         if (state.transaction != null) {
            state.transaction.registerBeanUnchecked(coreInstance);
            coreInstance.transaction = state.transaction;
         }

         coreInstance.__updateOneToOneCore(name, value);
         if (state.transaction == null) {
            try {
               coreInstance.saveState(null);
            } catch (SQLException e) {
               throw new EJBException(e);
            } catch (RemoteException e) {
               throw new EJBException(e);
            }
         }
      } finally {
         coreInstance.endCallLocal(reentrant);
      }

   }

   /**
    * Rejects every name; only an override can accept a cmr-field.
    */
   public void __updateOneToOneCore(String name, Object value) {
      throw new EJBException("Unknown cmr-field: '" + name + "'");
   }

   /**
    * Reactivates a detached or lazy wrapper to confirm that the entity still exists. Any of the
    * three not-found exceptions becomes an IllegalArgumentException naming the entity, and other
    * remote failures become EJBException. The NoSuchObjectException catch must stay before
    * RemoteException, its superclass, or the code does not compile.
    */
   public void __confirmAlive() {
      try {
         if (this.getEntityBean() == null || this.isLazy()) {
            boolean reentrant = this.startCallLocal(ThreadState.getCurrentState(), 90000L, true);

            try {
               if (this.newMode) {
                  this.reActivateNew();
               } else {
                  this.reActivate();
               }
            } finally {
               this.endCallLocal(reentrant);
            }
         }

         return;
      } catch (NoSuchObjectLocalException e) {
         throw new IllegalArgumentException("Entity '" + this + "' has been removed, only valid/live entities can be added");
      } catch (NoSuchObjectException e) {
         throw new IllegalArgumentException("Entity '" + this + "' has been removed, only valid/live entities can be added");
      } catch (RemoteException e) {
         throw new EJBException(e.toString(), e);
      } catch (NoSuchEntityException e) {
         throw new IllegalArgumentException("Entity '" + this + "' has been removed, only valid/live entities can be added");
      }
   }

   /**
    * Hands back the removal failure as its result rather than throwing it; __removeIfAlive decides
    * what is rethrown.
    */
   public abstract Throwable __removeCore(ThreadState state, Throwable t, boolean flag) throws RemoveException, RemoteException;

   /**
    * Removes the entity through its core instance, and treats an entity that is already gone
    * (either not-found exception) as done. Of the Throwable returned by __removeCore, only
    * RuntimeException and Error are rethrown.
    */
   public void __removeIfAlive() throws RemoteException, RemoveException {
      ThreadState state = ThreadState.getCurrentState();

      try {
         boolean inCall = this.__allocateCoreInstance(state, 90000L, true);
         EntityEJBObject coreInstance = this.__getCoreInstance();

         try {
            Throwable t = coreInstance.__removeCore(state, null, false);
            if (t instanceof RuntimeException) {
               throw (RuntimeException)t;
            }

            if (t instanceof Error) {
               throw (Error)t;
            }
         } finally {
            coreInstance.endCallLocal(inCall);
         }
      } catch (NoSuchObjectException e) {
      } catch (NoSuchObjectLocalException e) {
      }

   }

   /**
    * Returns false when the wrapper is live. If it is detached or lazy, it is first reactivated
    * and then, given a transaction, registered with that transaction and bound to it. Returns true
    * when reactivation finds the entity gone. A RollbackException from registering becomes
    * EJBException.
    */
   public boolean __isRemoved(ApplicationServerTransaction transaction) {
      try {
         if (this.getEntityBean() == null || this.isLazy()) {
            boolean reentrant = this.startCallLocal(ThreadState.getCurrentState(), 90000L, true);

            try {
               if (this.newMode) {
                  this.reActivateNew();
               } else {
                  this.reActivate();
               }

               if (transaction != null) {
                  try {
                     transaction.registerBean(this);
                  } catch (RollbackException e) {
                     throw new EJBException(e.toString(), e);
                  }

                  this.transaction = transaction;
               }
            } finally {
               this.endCallLocal(reentrant);
            }
         }

         return false;
      } catch (NoSuchObjectLocalException e) {
         return true;
      } catch (NoSuchObjectException e) {
         return true;
      } catch (RemoteException e) {
         throw new EJBException(e.toString(), e);
      } catch (NoSuchEntityException e) {
         return true;
      }
   }

   /**
    * Takes a call on this wrapper and reactivates the bean if it is detached or lazy. If
    * reactivation leaves a trail, the call moves: a call is started on the last wrapper of the
    * trail and its flag is returned, while the finally releases the call on this wrapper.
    * Otherwise this wrapper's own flag is returned. If reactivation throws, undoInCall is still
    * true, so this wrapper's call is released before the EJBException leaves.
    */
   public boolean __allocateCoreInstance(ThreadState state, long timeout, boolean overrideReentrant) {
      boolean inCall = this.startCallLocal(state, timeout, overrideReentrant);
      boolean undoInCall = false;

      boolean result;
      try {
         if (this.getEntityBean() == null || this.isLazy()) {
            undoInCall = true;

            try {
               if (this.newMode) {
                  this.reActivateNew();
               } else {
                  this.reActivate();
               }
            } catch (RemoteException e) {
               throw new EJBException(e);
            }

            // With a trail, the call is held on the core instance and the call on this one is released
            if (this.__getTrail() != null) {
               EntityEJBObject trail;
               for(trail = this.__getTrail(); trail.__getTrail() != null; trail = trail.__getTrail()) {
               }

               return trail.startCallLocal(state, timeout, overrideReentrant);
            }

            // Cleared so the finally keeps the call on this wrapper when there is no trail.
            undoInCall = false;
         }

         result = inCall;
      } finally {
         if (undoInCall) {
            this.endCallLocal(inCall);
         }

      }

      return result;
   }

   /**
    * Follows __getTrail to the wrapper that has no trail. With this→B→C the result is C; with no
    * trail it is this.
    */
   public EntityEJBObject __getCoreInstance() {
      if (this.__getTrail() == null) {
         return this;
      } else {
         EntityEJBObject current;
         for(current = this.__getTrail(); current.__getTrail() != null; current = current.__getTrail()) {
         }

         return current;
      }
   }

   /**
    * The next wrapper in the chain, or null at the core instance.
    */
   protected abstract EntityEJBObject __getTrail();

   public EJBObject __getRemoteObject() {
      return null;
   }

   public BeanDescriptor getBeanDescriptor() {
      return ((EntityEJBHome)this.getMyHome()).getBeanDescriptor();
   }

   public boolean isLazy() {
      return this._lazy;
   }

   public void setLazy(boolean lazy) {
      this._lazy = lazy;
   }

   /**
    * True only when both are entity wrappers with equal, non-null primary keys. A null or
    * non-entity argument, a new entity without a key, or a failure reading either key gives false.
    */
   public boolean hasSamePrimaryKey(Object object) {
      if (object != null && object instanceof EntityEJBObject) {
         try {
            if (this.getPrimaryKey_X() != null && this.getPrimaryKey_X().equals(((EntityEJBObject)object).getPrimaryKey_X())) {
               return true;
            }
         } catch (RemoteException e) {
         }
      }

      return false;
   }

   protected abstract void reActivateNew() throws RemoteException;

   protected abstract void reActivate() throws RemoteException;

   public abstract void remove_X() throws RemoveException, RemoteException;

   public abstract void setPK_X(Object primaryKey);

   public abstract Object getPrimaryKey_X() throws RemoteException;

   public void updateFieldsBeforeLoadState() {
   }

   public abstract boolean getDelayUpdatesUntilCommit();
}
