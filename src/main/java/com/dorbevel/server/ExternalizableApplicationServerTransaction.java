/*
 * Lets a server transaction be carried by a javax.transaction Transaction of an outside manager.
 * The constructor registers this object as a Synchronization of the outside transaction. Status,
 * rollback-only marking, resource enlistment, synchronizations, commit and rollback are all passed
 * to that transaction. When the outside transaction completes, it calls afterCompletion, which
 * hands its final status to the base class's completed().
 */
package com.dorbevel.server;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.Synchronization;
import javax.transaction.SystemException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A transaction of the server that is carried by the transaction of an outside transaction
 * manager (see TransactionManagerConnector): status, resources, synchronizations and completion
 * are the outside transaction's, which calls this one back before and after completion so the
 * components and the manager do their part.
 */
public class ExternalizableApplicationServerTransaction extends ApplicationServerTransaction
{
  public Transaction external;

  public ExternalizableApplicationServerTransaction(long simpleID, ApplicationServerTransactionManager manager, int queueNo, long timeout, ThreadState threadState, long serverID, byte[] id, Transaction external)
    throws SystemException
  {
    super(simpleID, manager, queueNo, timeout, threadState, serverID, id);
    this.external = external;
    try
    {
      // This registration is what makes the outside transaction call afterCompletion later;
      // external must not be null here.
      external.registerSynchronization(this);
    }
    catch (RollbackException e)
    {
      // The outside transaction is already doomed, so the local status records that and the object
      // is still built.
      status = Status.STATUS_MARKED_ROLLBACK;
    }
  }

  public int getStatus() throws SystemException
  {
    return external.getStatus();
  }

  public synchronized void setRollbackOnly() throws IllegalStateException, SystemException
  {
    external.setRollbackOnly();
  }

  public boolean enlistResource(XAResource resource, Xid xid) throws RollbackException, IllegalStateException, SystemException
  {
    // The given xid is not passed on; the outside manager assigns its own branch ids.
    return external.enlistResource(resource);
  }

  public boolean delistResource(XAResource resource, int flag) throws IllegalStateException, SystemException
  {
    return external.delistResource(resource, flag);
  }

  public void registerSynchronization(Synchronization synchronization) throws RollbackException, IllegalStateException, SystemException
  {
    external.registerSynchronization(synchronization);
  }

  public void commit() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SecurityException, IllegalStateException, SystemException
  {
    external.commit();
  }

  public void commitLocal() throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException
  {
    // This performs the full outside commit, not a commit of local work only.
    commit();
  }

  public void prepareFromMaster(boolean success) throws RollbackException, SystemException
  {
    // A failed vote only marks the transaction for rollback; a successful one leaves the outcome
    // to the outside commit.
    if (!success) setRollbackOnly();
  }

  public synchronized void rollback(boolean notifyRemote, String message) throws IllegalStateException, SystemException
  {
    // The message is recorded before the outside rollback, which then triggers afterCompletion.
    if (message != null) setRollbackMessage(message);
    external.rollback();
  }

  public void afterCompletion(int status)
  {
    // The status is the outside transaction's final status, such as Status.STATUS_COMMITTED or
    // STATUS_ROLLEDBACK.
    completed(status);
  }
}
