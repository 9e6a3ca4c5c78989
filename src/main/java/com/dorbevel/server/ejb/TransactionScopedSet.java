package com.dorbevel.server.ejb;

import javax.transaction.Transaction;

/**
 * The transaction scope of the O/R sets of Set relationship fields (see
 * TransactionScopedCollection).
 */
public class TransactionScopedSet extends TransactionScopedCollection
{
  public TransactionScopedSet(Transaction transaction)
  {
    super(transaction);
  }

  public ORSet getORSet(ORSet set)
  {
    return (ORSet)getScoped(set, set.primaryKey);
  }
}
