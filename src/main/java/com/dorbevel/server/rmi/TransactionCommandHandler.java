/*
 * Carries out one distributed-transaction command received on a connection: commit, prepare or
 * rollback. Each case looks up the transaction by server id and global-id bytes, applies the step,
 * and writes a response with any resulting exception under the same call id. Commit and rollback
 * then remove the transaction from the connection's activeTransactions. A NotSupportedException or
 * SystemException from the lookup disconnects the connection instead of replying. Other command
 * values do nothing.
 */
package com.dorbevel.server.rmi;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.util.AwareRunnable;
import com.dorbevel.util.ByteString;

import java.rmi.RemoteException;

import javax.transaction.NotSupportedException;
import javax.transaction.SystemException;

public class TransactionCommandHandler
  implements Runnable, AwareRunnable
{
  private RMIConnection connection;
  private int callID;
  private int command;
  private boolean success;
  private byte[] data;
  private long serverID;

  public TransactionCommandHandler (RMIConnection connection, int callID,
    int command, boolean success, byte[] data, long serverID)
  {
    this.connection = connection;
    this.callID = callID;
    this.command = command;
    this.success = success;
    this.data = data;
    this.serverID = serverID;
  }

  public void run()
  {
    // The Runnable entry point passes the current thread to the AwareRunnable variant.
    run (Thread.currentThread());
  }

  public void run (Thread thread)
  {
    switch (command)
    {
      case RMIConnection.TRANSACTION_COMMIT:
        try
        {
          ApplicationServerTransaction transaction
            = connection.server.getApplicationServer().getTransactionManager()
            .getTransaction (serverID, data, false);

          try
          {
            Throwable exception = null;

            // An unknown transaction is reported to the peer as a RemoteException in the response,
            // not thrown here.
            if (transaction == null)
            {
              exception = new RemoteException
                ("Unknown transaction ID");
            }
            else
            {
              try
              {
                // Any Throwable from the commit is caught and sent back, so it never escapes into
                // the worker thread.
                transaction.commitLocal();
              }
              catch (Throwable t)
              {
                exception = t;
              }
            }

            connection.writeTransactionResponse (callID, exception,
              RMIConnection.TRANSACTION_COMMIT_RESPONSE);
          }
          finally
          {
            // Removal is in finally, so the entry is dropped even if writing the response fails;
            // it is keyed by a ByteString of the global id.
            if (transaction != null)
              connection.activeTransactions.remove (new ByteString
                (transaction.getGlobalID()));
          }
        }
        catch (NotSupportedException e)
        {
          // A lookup failure ends the whole connection rather than just this call.
          connection.disconnect ("Distributed transactions not supported by "+
            "this transaction manager: "+e, true);
        }
        catch (SystemException e)
        {
          connection.disconnect ("System error in distributed transaction: "+e,
            true);
        }
        break;
      case RMIConnection.TRANSACTION_PREPARE:
        try
        {
          ApplicationServerTransaction transaction
            = connection.server.getApplicationServer().getTransactionManager().
            getTransaction (serverID, data, false);

          // Prepare leaves the entry in activeTransactions; only the commit and rollback cases
          // remove it.
          Throwable exception = null;

          if (transaction == null)
            exception = new RemoteException ("Unknown transaction ID");
          else
            try
            {
              transaction.prepareFromMaster (success);
            }
            catch (Throwable t)
            {
              exception = t;
            }

          connection.writeTransactionResponse (callID, exception,
            RMIConnection.TRANSACTION_PREPARE_RESPONSE);
        }
        catch (NotSupportedException e)
        {
          connection.disconnect ("Distributed transactions not supported by "+
            "this transaction manager: "+e, true);
        }
        catch (SystemException e)
        {
          connection.disconnect ("System error in distributed transaction: "+e,
            true);
        }
        break;
      case RMIConnection.TRANSACTION_ROLLBACK:
        try
        {
          ApplicationServerTransaction transaction
            = connection.server.getApplicationServer().getTransactionManager().
            getTransaction (serverID, data, false);

          try
          {
            Throwable exception = null;

            if (transaction == null)
            {
              exception = new RemoteException
                ("Unknown transaction ID");
            }
            else
            {
              try
              {
                // The success flag from the command is passed straight to rollback, as it is to
                // prepareFromMaster.
                transaction.rollback (success, null);
              }
              catch (Throwable t)
              {
                exception = t;
              }
            }

            connection.writeTransactionResponse (callID, exception,
              RMIConnection.TRANSACTION_ROLLBACK_RESPONSE);
          }
          finally
          {
            if (transaction != null)
              connection.activeTransactions.remove (new ByteString
                (transaction.getGlobalID()));
          }
        }
        catch (NotSupportedException e)
        {
          connection.disconnect ("Distributed transactions not supported by "+
            "this transaction manager: "+e, true);
        }
        catch (SystemException e)
        {
          connection.disconnect ("System error in distributed transaction: "+e,
            true);
        }
        break;
    }
  }
}
