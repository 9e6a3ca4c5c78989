package com.dorbevel.server.ejb;

import com.dorbevel.server.ThreadState;

import java.util.HashMap;
import java.util.Map;

import javax.transaction.Transaction;

/**
 * The O/R collections built for relationship fields during one transaction, one per generated
 * class and entity key, so every side of a relation that asks for the collection of an entity
 * gets the same instance. With hardChecks set, only the owning transaction may ask.
 */
public class TransactionScopedCollection
{
  public boolean hardChecks;
  protected final Transaction transaction;
  private final Map collections = new HashMap();

  public TransactionScopedCollection(Transaction transaction)
  {
    this.transaction = transaction;
  }

  /**
   * The collection registered for the class and key of the given one, which is registered when
   * there is none yet.
   */
  public ORCollection getORCollection(ORCollection collection)
  {
    return (ORCollection)getScoped(collection, collection.primaryKey);
  }

  protected synchronized Object getScoped(Object collection, Object primaryKey)
  {
    if(hardChecks && ThreadState.getCurrentState().transaction != transaction)
      throw new IllegalStateException("Invalid transaction state, see chapter 10 of the EJB 2.0 specification");

    Object key = java.util.Arrays.asList(new Object[] {collection.getClass(), primaryKey});
    Object scoped = collections.get(key);

    if(scoped == null)
    {
      collections.put(key, collection);
      scoped = collection;
    }

    return scoped;
  }
}
