package com.dorbevel.server;

import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

/**
 * Hands the server's transactions over to an outside transaction manager (the
 * transaction-manager-connector class of server.xml, made with its public no-argument
 * constructor). Every transaction is then begun, completed and suspended there.
 */
public interface TransactionManagerConnector
{
  public TransactionManager getTransactionManager();

  /**
   * The outside transaction with the given id, or null if it knows none.
   */
  public Transaction getTransaction(byte[] id);
}
