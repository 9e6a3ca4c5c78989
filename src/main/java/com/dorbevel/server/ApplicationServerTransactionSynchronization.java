/*
 * Tracks what one JTA transaction has enlisted, namely pooled data-source connections and EJB
 * wrapper objects, and drives them through the Synchronization callbacks. Beans join through the
 * registerBean variants or the created/removed entity methods, and connections are opened lazily
 * and cached per container by getLocalConnection. At beforeCompletion the status chooses between
 * preparing a commit (session callbacks, delayed entity writes, pending removals) and undoing
 * creations for a rollback. afterCompletion then closes every cached connection, ends each bean's
 * transaction and resets the counters so the arrays can be refilled. setTransaction must supply
 * the transaction before either callback, because both read its status.
 */
package com.dorbevel.server;

import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.AbstractEJBObject;
import com.dorbevel.server.ejb.DataSourceConnection;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.server.ejb.EntityEJBObject;
import com.dorbevel.server.ejb.DorbevelEntityContext;
import com.dorbevel.server.ejb.StatefulSessionEJBObject;
import com.dorbevel.server.ejb.TransactionScopedCollection;
import com.dorbevel.server.rmi.OrionRemoteException;
import com.dorbevel.sql.DriverManagerDataSource;

import java.rmi.RemoteException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.ejb.EJBException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;

public class ApplicationServerTransactionSynchronization implements Synchronization 
{

  /**
   * Starting capacity for the beans array, and the number of container/connection pairs the
   * connections array first holds, which is four slots.
   */
  public static final int INITIAL_AMOUNT = 2;
  
  private Transaction transaction;
  /**
   * Flat pair array: slot 2*i holds a DataSourceConnectionContainer and slot 2*i+1 holds the
   * DataSourceConnection opened for it.
   */
  private Object[] connections;
  /**
   * Counts pairs, not slots, so the used part of connections is 2*connectionsLength long.
   */
  private int connectionsLength;
  /**
   * Number of live entries at the front of beans; slots at or past this index are null or stale.
   */
  private int beanCount;
  private AbstractEJBObject[] beans;
  /**
   * Entity wrappers created in this transaction, which prepareComponentsRollback removes again if
   * the transaction does not commit.
   */
  private List createdEntities;
  /**
   * Entity wrappers removed in this transaction, whose removal prepareComponentsSuccess carries
   * out at commit.
   */
  private List removedEntities;
  protected ThreadState threadState;
  /**
   * Set once callSessionBeforeCompletion has run, and never reset in this class, so the session
   * callbacks fire at most once per instance.
   */
  private boolean sessionBeforeCompletionCalled;
  /**
   * Created on first use by getTransactionScopedCollection.
   */
  public TransactionScopedCollection _tsc;

  public static boolean DEBUG = false;

  public ApplicationServerTransactionSynchronization(ThreadState threadState)
  {
    this.threadState = threadState;
  }

  /**
   * Points every tracked wrapper back at this object. It only does so when this instance is an
   * ApplicationServerTransaction, and it covers registered beans plus both entity lists.
   */
  public synchronized void handleResume()
  {
    if (this instanceof ApplicationServerTransaction)
    {
      ApplicationServerTransaction transaction = (ApplicationServerTransaction) this;
      for (int i=0; i<beanCount; i++) beans[i].transaction = transaction;
      if (createdEntities != null)
        for (int i=0; i<createdEntities.size(); i++) 
          ((EntityEJBObject) createdEntities.get(i)).transaction = transaction;
      if (removedEntities != null)
        for (int i=0; i<removedEntities.size(); i++) 
          ((EntityEJBObject) removedEntities.get(i)).transaction = transaction;
    }
  }

  public void setTransaction(Transaction transaction)
  {
    this.transaction = transaction;
  }
  
  /**
   * Always leaves connectionsLength and beanCount at zero through the finally block, even when
   * getStatus throws. The array slots keep their references until later registrations overwrite
   * them.
   */
  protected synchronized void freeResources()
  {
    if (DEBUG) this.debug("freeResources(): begin");
    try {
      // release the connections, and un-enlist beans
      boolean rollback = transaction.getStatus() == Status.STATUS_ROLLEDBACK;

      for (int i=0; i<connectionsLength; i++) 
      {
        // Each close is wrapped on its own, so one failing connection is logged and the rest are
        // still closed.
        try { ((DataSourceConnection)connections[2*i+1]).close(rollback);}
        catch (Throwable t)
        {
          this.log("Error freeing connection after TX", t);
        }
      }

      for (int i=0; i<beanCount; i++)
      {
        try
        {
          // skipEndTxn is set when a wrapper's transaction was already ended through its entity
          // context below. This stops a second endTransaction when that wrapper also appears later
          // in beans.
          if (beans[i] != null && !beans[i].skipEndTxn)
          {
            if (DriverManagerDataSource.DEBUG &&
                transaction.getStatus() != Status.STATUS_COMMITTED &&
                transaction.getStatus() != Status.STATUS_ROLLEDBACK) {
                
              String thrInfo = Integer.toString(ThreadState.getCurrentState().id);
              String s = "THR(" + thrInfo + ") currentMillTime(" + System.currentTimeMillis() + ") " + "conn(NA) bean_tx_info " + ApplicationServerTransaction.getStatusName(transaction.getStatus());
              System.out.println(s);
            }
            if (beans[i] instanceof EntityEJBObject) {
                DorbevelEntityContext ctx = ((EntityEJBObject)beans[i]).context;
                // When the context cannot yet be released, every wrapper sharing it gets its
                // transaction ended here in one pass. The list is then cleared and the context
                // marked releasable, so later beans on the same context skip this block.
                if (! ctx.canBeReleased) { // end the transaction for all wrappers of this context
                    int wrapListSize = ctx.wrapList.size();
                    for (int j=0; j<wrapListSize; j++) {
                        AbstractEJBObject wrap = (AbstractEJBObject)ctx.wrapList.get(j);
                        // a wrapper whose calls ran on the context's core instance never joined itself
                        if (wrap.transaction == null) wrap.transaction = (ApplicationServerTransaction)this.transaction;
                        wrap.endTransaction(threadState, transaction.getStatus() == Status.STATUS_COMMITTED);
                        wrap.skipEndTxn = true;
                    }
                    ctx.wrapList.clear();
                    ctx.canBeReleased = true;
                }
            }
            if (beans[i].transaction == null) beans[i].transaction = (ApplicationServerTransaction)this.transaction;
            // The boolean passed is true only for STATUS_COMMITTED, so any other final status ends
            // the bean as not committed.
            beans[i].endTransaction(threadState, transaction.getStatus() == Status.STATUS_COMMITTED);
          }
        }
        catch (Throwable t)
        {
          // A failure for one bean is recorded and logged through that bean's home, and the loop
          // goes on with the next bean.
          addException(t);
          beans[i].getEJBHome_X().log("Error while delisting bean from TX", t);
        }
      }
    }
    catch (SystemException e)
    {
      e.printStackTrace(System.out);
    }
    finally
    {
      connectionsLength=0;
      beanCount=0;
      if (DEBUG) this.debug("freeResources(): end");
    }
  }
  
  /**
   * Swap-remove: the last live bean fills the freed slot and that slot is nulled, so order is not
   * kept. With beans [A,B,C] and count 3, removing A gives [C,B,null] and count 2. Identity (==)
   * is used, and an absent bean is ignored.
   */
  public synchronized void removeBean(AbstractEJBObject bean)
  {
    for (int i=0; i<beanCount; i++)
    {
      if (beans[i] == bean)
      {
        beans[i] = beans[--beanCount];
        beans[beanCount] = null;
        return;
      }
    }  
  }
   
  /**
   * Looks for a registered entity with an equal primary key and classNmX, and binds it to this
   * transaction. A match whose caching is off yields null rather than the bean. An exception while
   * checking one bean, for example from getPrimaryKey_X, only skips that bean.
   */
  public synchronized AbstractEJBObject getCachedEntityObject(String classNmX,Object pk)
  {
    for (int i=0; i<beanCount; i++)
    {
      try
      {
        AbstractEJBObject bean = beans[i];

        if (bean.beanType == AbstractEJBObject.BEANTYPE_ENTITY
            && pk.equals (bean.getPrimaryKey_X())
            &&  classNmX.equals (bean.classNmX)
            ) { 
            
            if ( bean.isCachingOff() )
              return null;

            // Associate the instance with this transaction
            try
            {
              // If this cast fails, the trace is printed and the bean is still returned.
              bean.transaction = (ApplicationServerTransaction)this;
            }
            catch(Exception e)
            {
              System.out.println("the following SHOULD NOT happen");
              e.printStackTrace(System.out);
            }
            return bean;
        }
      }
      catch (Exception ex)
      {
        // Ignored. Object not in cache
      }  
    }
    return null;
  }
  /**
   * Same lookup as getCachedContextInstance, but any RemoteException or other Throwable is
   * swallowed and reported as null, just like a miss.
   */
  public DorbevelEntityContext getCachedLocalContextInstance(AbstractEJBHome home, Object pk)
  {
    DorbevelEntityContext context =null;
    try
    {  
      context = getCachedContextInstance(home,pk);
    }
    catch (RemoteException e) {}
    catch (Throwable e){}
    return context;
  }
  
  /**
   * Returns the entity context of the first registered entity whose primary key, application,
   * ejb-jar and bean name all match the home. Unlike the duplicate check in registerBean_X,
   * isRemote is not compared.
   */
  public DorbevelEntityContext getCachedContextInstance(AbstractEJBHome home, Object pk) throws RemoteException
  {
    for (int i=0; i<beanCount; i++) 
    { 
      AbstractEJBObject bean = beans[i];
    
      if ( bean.beanType == AbstractEJBObject.BEANTYPE_ENTITY
            && pk.equals (bean.getPrimaryKey_X())
            && home.getAppName().equals (bean.getAppName())
            && home.getEjbJarName().equals (bean.getEjbJarName())
            && home.getBeanName().equals (bean.getBeanName())
          )
        return ((EntityEJBObject)bean).context;
    }
    return null;
  }

  public void freeCachedContextInstance(DorbevelEntityContext context)
  {
  }

  /**
   * Has no body here, so the RollbackException paths of its callers are never taken by this class
   * itself.
   */
  protected void checkStatus(boolean doActiveCheck) throws RollbackException
  {
  }
  
  /**
   * Reports a RollbackException from registration as a plain false, the same result a rejected
   * duplicate gives.
   */
  public synchronized boolean registerBeanUnchecked(AbstractEJBObject bean)
  {
    try
    {
      return registerBean(bean);
    }
    catch (RollbackException ex)
    {
      return false;
    }
  }

  public synchronized boolean registerBean(AbstractEJBObject bean) throws RollbackException
  {
    return registerBean_X(bean, true);
  }
  
  public synchronized boolean registerBean(AbstractEJBObject bean, boolean checkDuplicate) throws RollbackException
  {
    return registerBean_X(bean, checkDuplicate);
  }
  
  /**
   * Order matters here. The status check comes first, then the bean's transaction is set and
   * skipEndTxn cleared before the duplicate tests, so even a rejected bean ends up pointing at
   * this transaction. It returns false for a duplicate or a failed stateful afterBegin, and true
   * once the bean is stored.
   */
  public synchronized boolean registerBean_X(AbstractEJBObject bean, boolean checkDuplicate) throws RollbackException
  {
    if (DEBUG) this.debug("registerBean_X(bean, checkDuplicate): begin");
    checkStatus(false);
    
    if (beans == null) beans = new AbstractEJBObject[INITIAL_AMOUNT];
    
    if (bean == null)
    {
       // A null bean is rejected only after the array has been allocated, so the lazy allocation
       // above already happened.
       throw new NullPointerException("Bean instance was null");
    }
    
    // Set the bean's transaction to the current one
    bean.transaction = (ApplicationServerTransaction)transaction;
    bean.skipEndTxn = false;

    // Check for duplicate pk's of entity beans
    
    try
    {
      // With checkDuplicate, an entity counts as a duplicate when primary key, app, ejb-jar, bean
      // name and isRemote all match. A RemoteException during this scan abandons only the key
      // test, and the equals scan below still runs.
      if (checkDuplicate)
        for (int i=0; i<beanCount; i++) if (beans[i].beanType == AbstractEJBObject.BEANTYPE_ENTITY &&
                                   beans[i].getPrimaryKey_X().equals(bean.getPrimaryKey_X())&&
                                   beans[i].getAppName().equals(bean.getAppName()) &&
                                   beans[i].getEjbJarName().equals(bean.getEjbJarName()) &&
                                   beans[i].getBeanName().equals(bean.getBeanName()) &&
                                   beans[i].isRemote == bean.isRemote
                                   )
          return false;
    }
    catch (RemoteException e) {}
    
    // See if the bean is already in our list, no duplicates allowed
    
    for (int i=0; i<beanCount; i++) if (beans[i].equals(bean)) return false;
    
    if (DEBUG) this.debug("registered bean ", bean);
    
    // if it's a stateful bean, update its state with new TX
    
    if (bean instanceof StatefulSessionEJBObject)
    {
      try
      {
        ((StatefulSessionEJBObject)bean).afterBegin();
      }
      catch (Throwable t)
      {
        // A stateful bean whose afterBegin fails is never stored. The failure is recorded and
        // logged, and the whole transaction is marked rollback-only.
        addException(t);
        bean.getEJBHome_X().log(t);
        try { transaction.setRollbackOnly(); }
        catch (SystemException ex) { addException(ex); }
        return false;
      }
    }
    
    // all is fine, add to array of registered beans
    
    if (beanCount >= beans.length)
    {
      // Doubling growth: with the initial size 2, the third bean grows the array to 4 and the
      // fifth to 8.
      AbstractEJBObject[] oldBeans = beans;
      beans = new AbstractEJBObject[oldBeans.length*2];
      System.arraycopy(oldBeans, 0, beans, 0, oldBeans.length);
    }
    beans[beanCount++] = bean;
    
    if (DEBUG) this.debug("registerBean_X(bean, checkDuplicate): end");
    return true;
  }
  
  /**
   * Creating a wrapper cancels any pending removal of it in this transaction before it is
   * registered with the duplicate check. registerBean's boolean result is ignored, so an already
   * registered wrapper still gets its list updated.
   */
  public void addCreatedEntity(EntityEJBObject wrapper) throws RollbackException
  {
    checkStatus(false);
    if (DEBUG) this.debug("add created entity ", wrapper);
    if (createdEntities == null) createdEntities = new ArrayList();
    createdEntities.add(wrapper);
    if (removedEntities != null)
      removedEntities.remove(wrapper);
    registerBean(wrapper);
  }
  
  /**
   * The mirror of addCreatedEntity: any pending creation record is dropped, the wrapper is queued
   * for removal at commit, and it is registered.
   */
  public void addRemovedEntity(EntityEJBObject wrapper) throws RollbackException
  {
    checkStatus(false);
    debug("add removed entity ", wrapper);
    if (removedEntities == null) removedEntities = new ArrayList();
    if (createdEntities != null)
      createdEntities.remove(wrapper);
    removedEntities.add(wrapper);
    registerBean(wrapper);
  }

  /**
   * Remote-facing form of getLocalConnection that rethrows its EJBException as an
   * OrionRemoteException, carrying the message and the caused-by exception.
   */
  public synchronized DataSourceConnection getConnection(DataSourceConnectionContainer container) throws RemoteException
  {
    try
    {
      return getLocalConnection(container);
    }
    catch (EJBException e)
    { 
      RemoteException re = new OrionRemoteException(e.getMessage(), e.getCausedByException());
      throw re;
    }
    
  }
  
  /**
   * Hands out at most one connection per container within this transaction, matched by identity
   * (==). A connection is stored in the pair array only after construction, flushStatements and
   * setIsolationModeIfAny all succeed, so a failed one is never reused.
   */
  public synchronized DataSourceConnection getLocalConnection(DataSourceConnectionContainer container)
  {
    if (DEBUG) this.debug("getLocalConnection(container): begin--container = "+container);
    
    try
    {
      checkStatus(false);
    }
    catch (RollbackException e)
    {
      // A rollback reported by checkStatus surfaces as an unchecked EJBException, so local callers
      // need no checked exception.
      EJBException re = new EJBException("Transaction was rolled back: "+e.getMessage(),e);
      throw re;
    }
    
    // if we already have a connection for this pool, return it
    if (connections != null)
      for (int i=0; i<connectionsLength; i++) 
       if (connections[2*i] == container) return (DataSourceConnection)connections[2*i+1];
    
    // otherwise, allocate one
    this.debug("db connection to ", container);
    DataSourceConnection connection;
    
    try
    {
      connection = new DataSourceConnection(container, (ApplicationServerTransaction) this);
    }
    catch (SQLException e2)
    { 
      this.log("Error allocating db connection", e2);
      EJBException e = new EJBException("Error allocating db connection: " + e2, e2);
      throw e;
    }
    
    try
    {
       connection.flushStatements();
       connection.setIsolationModeIfAny();
       
    }
    catch (SQLException e)
    {
      // The half-set-up connection is closed with rollback true before the error is raised. A
      // failure while closing it is logged only, so the original SQLException still reaches the
      // caller.
      try { connection.close(true); }
      catch (Throwable t)
      {
        this.log("Error freeing connection after failed enlist", t);
      }
      EJBException re = new EJBException("Error enlisting connection resource, SQLException : "+ e,e);
      throw re;
    }
    
    if (connections == null) connections = new Object[2*INITIAL_AMOUNT];
    // Grows when the used slots fill the array. With four slots and two pairs stored, 2*2 >= 4
    // doubles it to eight before the third pair goes in.
    if (2*connectionsLength >= connections.length)
    {
      Object[] newCache = new Object[connections.length*2];
      System.arraycopy(connections, 0, newCache,0, connections.length);
      connections = newCache;
    }
    connections[2*connectionsLength]    = container;
    connections[2*connectionsLength +1] = connection;
    connectionsLength++;
    
    if (DEBUG) this.debug("getLocalConnection(container): end");
    return connection;
  }
  
  /**
   * Commit preparation runs in three steps, and each can stop the rest. First the stateful session
   * beans get beforeCompletion, and a failure marks the transaction rollback-only. If the status
   * is then MARKED_ROLLBACK, the method returns early. Next the entities are written, and any
   * write error returns before removals happen. The finally block flushes every cached connection
   * on every exit path.
   */
  protected void prepareComponentsSuccess()
  {
    if (DEBUG) this.debug("prepareComponentsSuccess(): begin");
    try
    {
    
      // first, inform all beans that TX is about to commit
      if (beans != null)
        for (int i=0; i<beanCount; i++)
        {
          if (beans[i] instanceof StatefulSessionEJBObject)
          {
            try
            {
              ((StatefulSessionEJBObject)beans[i]).beforeCompletion();
            }
            catch (Throwable t)
            {
              addException(t);
              beans[i].getEJBHome_X().log(t);
              try { transaction.setRollbackOnly(); }
              catch (SystemException ex) { addException(ex); }
            }
          }
        }
      
      // A failure to read the status is treated like a rollback mark, so nothing is written.
      try {if (transaction.getStatus()==Status.STATUS_MARKED_ROLLBACK)
        return;
      }
      catch (SystemException e2)
      {
         return; 
      }
      
      // Now, save all entities of current TX to the DB
      boolean errorOccurred = false;
      if (beans != null)
      {
        for (int i=0; i<beanCount; i++)
        {
          try
          {
            EntityEJBObject entity = null;
            if (beans[i] instanceof EntityEJBObject)
            {
              entity = (EntityEJBObject)beans[i];
            }
            // Only entities with caching on that delay their updates until commit are written
            // here. Other entities are not written in this step.
            if ( (entity != null) && 
                 !beans[i].isCachingOff()&&
                 // only for beans that delay updates until commit
                 entity.getDelayUpdatesUntilCommit())
            {
      	      entity.prepare((ApplicationServerTransaction) this);
            }
          }
          catch (Throwable t)
          {
            addException(t);
            try  {transaction.setRollbackOnly();}
            catch (SystemException e2) { addException(e2); }
            // The loop keeps going after a failure, so every eligible entity is tried and all
            // errors are recorded before the early return below.
            setRollbackMessage("Error preparing bean instance: "+t);
            errorOccurred = true;
          }
        }
      }
      if (errorOccurred)
      {
        return;
      }
      // Now, let's go remove all entities we have caught for this TX
      if (removedEntities != null)
        for (int i=0; i<removedEntities.size();i++)
        {
          EntityEJBObject object = (EntityEJBObject)removedEntities.get(i);
          try
          {
            // The removal is attempted for every queued entity. A failure is recorded and logged
            // without stopping the loop, and the wrapper is still dropped from beans below.
            object.removeAfterTransaction(threadState);
          }
          catch (Throwable t)
          { 
            addException(t);
            this.log("Error when removing transactionally removed entity-bean",t);
          }
          
          if (DEBUG) this.debug("removed entity ", object);
          
          // Remove the entity from the beans array
          for (int y=0; y<beanCount; y++)
            if (beans[y] == object)
            {
              // Dropping the removed wrapper from beans means freeResources will not call
              // endTransaction on it.
              beans[y] = beans[--beanCount];
              beans[beanCount] = null;
            }
        }

    }
    finally
    {
      flushStatements();
      if (DEBUG) this.debug("prepareComponentsSuccess(): end");
    }
  }
  
  /**
   * Undoes creations for a transaction that will not commit. Each created entity is removed and
   * dropped from beans, and all cached connections are then flushed.
   */
  public void prepareComponentsRollback()
  {
    if (DEBUG) this.debug("prepareComponentsRollback(): begin");
    if (createdEntities != null)
      for (int i=0; i<createdEntities.size();i++)
      {
        EntityEJBObject object = (EntityEJBObject)createdEntities.get(i);
        try
        {
          object.removeAfterTransaction(threadState);
        }
        catch (Throwable t)
        { 
          addException(t);
          this.log("Error when removing transactionally created entity-bean",t);
        }
          
        if (DEBUG) this.debug("removed created entity ", object);
          
        // Remove the entity from the beans array
        for (int y=0; y<beanCount; y++)
          if (beans[y] == object)
          {
            beans[y] = beans[--beanCount];
            beans[beanCount] = null;
          }
      }
    flushStatements();
    if (DEBUG) this.debug("prepareComponentsRollback(): end");
  }
  
  /**
   * Uses the same per-bean handling as the first step of prepareComponentsSuccess. The difference
   * is that the flag makes it run only once, and a SystemException from setRollbackOnly is
   * discarded instead of recorded.
   */
  protected void callSessionBeforeCompletion()
  { 
    if (DEBUG) this.debug("callSessionBeforeCompletion(): begin");
    
    if (!sessionBeforeCompletionCalled)
    {
      // first, inform all beans that TX is about to commit
      sessionBeforeCompletionCalled = true;
      for (int i=0; i<beanCount; i++)
      {
        if (beans[i] instanceof StatefulSessionEJBObject)
        {
          try
          {
            ((StatefulSessionEJBObject)beans[i]).beforeCompletion();
          }
          catch (Throwable t)
          {
          	addException(t);
            beans[i].getEJBHome_X().log(t);
            try { transaction.setRollbackOnly(); }
            catch (SystemException ex) { }
          }
        }
      }
    }
    if (DEBUG) this.debug("callSessionBeforeCompletion(): end");
  }
  
  /**
   * Flushes each cached connection in pair order. An exception from one connection stops the rest.
   */
  protected synchronized void flushStatements()
  { 
    if (connections != null)
      for (int i=0; i<connectionsLength; i++)
        ((DataSourceConnection)connections[2*i + 1]).flushStatements();
  }
  
  /**
   * Takes the commit path unless the transaction is already marked rollback-only or its status
   * cannot be read, in which case it takes the rollback path.
   */
  public void beforeCompletion()
  {
    boolean success;
    try
    {
      success = transaction.getStatus() != Status.STATUS_MARKED_ROLLBACK;
    }
    catch (SystemException e)
    {
      success = false;
    }
    if (success)
    {
      // commit mode
      prepareComponentsSuccess();
    }
    else
    {
      // rollback mode
      prepareComponentsRollback();
    }
  }
  
  /**
   * status is not used; freeResources reads the final status from the transaction itself.
   */
  public synchronized void afterCompletion(int status)
  { 
    // The final status is read again in freeResources, so by now connections close and beans end
    // according to the actual outcome.
    freeResources();
  }

  /**
   * Sends the message to the current thread's application log when a context container with an
   * application exists. Any failure there, or a missing container or application, falls through to
   * the global server log.
   */
  protected void log(String text, Throwable t)
  {
    // defer to application...
    ThreadState state = ThreadState.getCurrentState();
    try
    {
      if (state.contextContainer != null &&
          state.contextContainer.getApplication() != null)
      {
        state.contextContainer.getApplication().log(text, t);
        return;
      }
    }
    catch (Throwable t2)
    {
      //defer
    }


    // over to global server
    this.logToGlobalServer(text,t);
  }

  protected void logToGlobalServer(String text, Throwable t)
  {
    ApplicationServer.instance.log(text, t);
  }

  public void log(String text)
  {
  }

  protected void addException(Throwable t)
  {
  }

  protected void setRollbackMessage(String msg)
  {
  }
  
  /**
   * Prefixes the message with the current ThreadState's string form and this class name, and
   * writes it to standard output.
   */
  protected void debug(String msg)
  {
    System.out.println("Thr["+ThreadState.getCurrentState().toString() + "]-ApplicationServerTransactionSynchronization."+msg);
  }
  
  protected void debug(String msg, Object object)
  {
  }
  
  public ThreadState getThreadState()
  {
    return this.threadState;
  }
  
  /**
   * Creates the collection lazily on first call, passing this object cast to Transaction, and
   * returns the same instance afterwards.
   */
  public TransactionScopedCollection getTransactionScopedCollection() {
     if (DEBUG) this.debug("getTransactionScopedCollection(): begin");
     if (_tsc == null) {
         _tsc=new TransactionScopedCollection((Transaction) this);
     }
     if (DEBUG) this.debug("getTransactionScopedCollection(): end");
     return _tsc;
  }
}
