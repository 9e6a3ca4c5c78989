package com.dorbevel.server;

import java.util.Properties;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * A commit coordinator that carries out the two-phase commit of a transaction's branches itself,
 * named by the commit class of the global application (its properties come from there too).
 * resources and xids are parallel arrays, one entry per branch.
 */
public interface TwoPhaseCommitProvider
{
  public void setProperties(Properties properties);

  /**
   * The transaction the next commit or rollback is for.
   */
  public void setTransactionHandle(ApplicationServerTransaction transaction);

  /**
   * Prepares and commits every branch; true only if all committed.
   */
  public boolean commit(XAResource[] resources, Xid[] xids)
    throws RollbackException, HeuristicMixedException, HeuristicRollbackException, SystemException;

  public boolean rollback(XAResource[] resources, Xid[] xids) throws SystemException;

  public int getStatus();
}
