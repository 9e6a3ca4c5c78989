/*
 * Client-side UserTransaction whose begin, rollback, setRollbackOnly and setTransactionTimeout do
 * nothing, and whose getStatus always reports STATUS_ACTIVE. commit only checks that the calling
 * thread has a current transaction and throws IllegalStateException if it has none.
 * getCurrentTransaction reads that transaction from a per-thread slot and returns null while the
 * ThreadLocal is unset.
 */
package com.dorbevel.server.rmi;

import javax.transaction.HeuristicMixedException;
import javax.transaction.HeuristicRollbackException;
import javax.transaction.NotSupportedException;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.UserTransaction;

public class RMIClientUserTransaction implements UserTransaction
{
	private RMIConnection connection;
  private ThreadLocal transactions;

	public RMIClientUserTransaction(RMIConnection connection)
	{
		this.connection = connection;
	}

	public void begin()
    throws NotSupportedException
	{
	}

	public void commit()
    throws RollbackException, HeuristicMixedException,
			   HeuristicRollbackException, SystemException
	{
    RMIClientTransaction transaction=getCurrentTransaction();

    if(transaction==null)
      throw new java.lang.IllegalStateException("No active transaction");
	}

	public int getStatus()
	{
    return Status.STATUS_ACTIVE;
	}

	public void rollback()
	{
	}

	public void setRollbackOnly()
	{
	}

	public void setTransactionTimeout(int seconds)
	{
	}

  protected RMIClientTransaction getCurrentTransaction()
  {
    // A null ThreadLocal means no thread has a transaction.
    if(transactions==null)
      return null;
    return (RMIClientTransaction)transactions.get();
  }
}
