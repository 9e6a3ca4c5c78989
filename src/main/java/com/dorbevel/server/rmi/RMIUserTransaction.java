/*
 * Implements UserTransaction with empty method bodies and a getStatus of 0, which is STATUS_ACTIVE
 * in javax.transaction.Status; it keeps the connection it was built with.
 */
package com.dorbevel.server.rmi;

import javax.transaction.UserTransaction;

public class RMIUserTransaction implements UserTransaction
{
  private RMIConnection connection;

  public RMIUserTransaction (RMIConnection connection)
  {
    this.connection = connection;
  }

  public void commit()
  {
  }

  public int getStatus()
  {
    return 0;
  }

  public void setRollbackOnly()
  { }

  public void rollback()
  {
  }

  public void begin()
  {
  }

  public void setTransactionTimeout (int seconds)
  {
  }
}
