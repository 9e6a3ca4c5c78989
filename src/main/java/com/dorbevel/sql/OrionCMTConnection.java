/*
 * Connection wrapper for container-managed transactions that switches its underlying connection
 * according to the current thread's transaction, as read from ThreadState. intercept, which
 * commit, rollback and setAutoCommit call first, uses setConnection to pick a cached
 * non-transactional or XA connection. It then enlists, suspends or re-enlists the XA resource as
 * the transaction changes, and records the transaction in currentTransaction. Non-transactional
 * work done inside a data-source-sensitive region runs with autocommit off and is marked dirty, so
 * that endBlock commits or rolls it back. close is idempotent and always releases both underlying
 * connections.
 */
package com.dorbevel.sql;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;

import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.XAConnection;
import javax.transaction.RollbackException;
import javax.transaction.Status;
import javax.transaction.SystemException;
import javax.transaction.xa.XAResource;

import oracle.jdbc.xa.client.OracleXAResource;

public class OrionCMTConnection extends FilterConnection
{
  protected XAResource resource;
  /**
   * The thread's transaction as seen at the end of the last intercept call. intercept compares it
   * against the thread's current transaction to detect a switch.
   */
  protected ApplicationServerTransaction currentTransaction;
  /**
   * True when non-transactional work in a data-source-sensitive region may still be uncommitted.
   * endBlock clears it.
   */
  protected boolean nonTXDirty;
  protected boolean inDataSourceSensitiveRegion;
  protected Connection nonTransactionalConnection;

  protected Connection transactionalConnection;
  protected OrionCMTDataSource source;
  protected String username;
  protected String password;
  protected boolean closed;
  protected boolean usingXA = false; // True if using the XA resource
  private static int instances;
  public Throwable stackTrace;

  boolean JTAdebug = false;

  public OrionCMTConnection(OrionCMTDataSource source, String username,
      String password) throws SQLException
  {
    // No delegate is set yet; setConnection assigns connection later, during intercept.
    super(null);

    this.source = source;
    this.username = username;
    this.password = password;

    // The creation stack is captured only in connection-debug mode, so that finalize can report
    // where a leaked connection came from.
    if (LogicalDriverManagerXAConnection.CONNECTION_DEBUG == true)
    {
      stackTrace = new Throwable("OrionCMTConnection created");
    }

    if ("true".equalsIgnoreCase(System.getProperty("transaction.debug")))
    {
      JTAdebug = true;
    }

    if (JTAdebug)
    {
      debug("Constructor(source, username, password): begin");
      debug("Constructor(source, username, password): begin---source="
          + source);
      debug("Constructor(source, username, password): begin---source.nonTXSource= "
          + source.nonTXSource);
      debug("Constructor(source, username, password): begin---source.TXSource="
          + source.getXADataSource());
      debug("Constructor(source, username, password): begin---username="
          + username);
      debug("Constructor(source, username, password): end---Created:: " + this);
      debug("Constructor(source, username, password): end");
    }
  }

  public void intercept() throws SQLException
  {
    if (JTAdebug)
    {
      debug("intercept(): begin");
      if ("true".equalsIgnoreCase(System.getProperty("exceptionStacktrace")))
        new Exception().printStackTrace();
    }

    // A closed wrapper rejects every intercepted call.
    if (closed)
      throw new SQLException("The connection was closed");

    ThreadState state = ThreadState.getCurrentState();
    // This value is kept only when there is no transaction. In that case it is never compared
    // against STATUS_COMMITTING.
    int status = 5;

    try
    {
      if (state.transaction != null)
      {
        status = state.transaction.getStatus();

        if (JTAdebug)
        {
          debug("intercept(): begin---transaction.status = "
              + ApplicationServerTransaction.getStatusName(status));
        }
      }
    }
    catch (SystemException io)
    {
      throw new SQLException(io.getMessage());
    }

    // With no transaction, the non-transactional connection is selected first so that its
    // autocommit can be adjusted.
    if (state.transaction == null)
    {
      setConnection(state);
      // Autocommit is the opposite of the region flag, and it is changed only when the flag flips.
      // For example, entering a region with autocommit true turns it off, and leaving the region
      // with autocommit false turns it back on.
      if (inDataSourceSensitiveRegion != state.inDataSourceSensitiveRegion)
      {
        inDataSourceSensitiveRegion = state.inDataSourceSensitiveRegion;

        if (connection.getAutoCommit() == inDataSourceSensitiveRegion)
          connection.setAutoCommit(!inDataSourceSensitiveRegion);
      }

      if (inDataSourceSensitiveRegion)
        nonTXDirty = true;
    }

    try
    {

      if (state.transaction != null)
      {
        // The same transaction as last time only needs the resource re-enlisted if it was
        // suspended.
        if (currentTransaction != null && currentTransaction == state.transaction)
        {
          tryToReenlist(state);
        }
        else
        { if (currentTransaction != null && state.transaction != currentTransaction) {
            // When switching between two transactions, the resource is suspended from the old one
            // and enlisted in the new one. This is skipped while the new transaction is
            // committing, because setConnection then picks the non-transactional connection.
            if (status != Status.STATUS_COMMITTING)
              tryToDelistEnlist(state);
        }
        else {
        // Pending non-transactional work is committed on the non-transactional connection first.
        endBlock(true);
        // Close the previous XA pool connection before switching.
        if (connection != null && connection instanceof OracleXAPoolConnection)
          connection.close();

        setConnection(state);
        if (status != Status.STATUS_COMMITTING)
          tryToDelistEnlist(state);
        }
        }
      }
      else
      {
        if (JTAdebug)
          debug("intercept(): begin---state.transaction = null---Trying to set, delistEnlist...");

        // When no transaction is active, tryToDelistEnlist suspends the resource from the previous
        // transaction if there was one. Otherwise it commits pending dirty work through endBlock.
        setConnection(state);
        tryToDelistEnlist(state);
      }

    }
    finally
    {

      if (JTAdebug)
      {
        debug("intercept(): end---nonTransactionalConnection = "
            + nonTransactionalConnection);
        debug("intercept(): end---transactionalConnection = "
            + transactionalConnection);
        debug("intercept(): end---connection = " + connection);
        debug("intercept(): end---setting currentTxn = state.transaction = "
            + state.transaction);
        debug("intercept(): end");
      }
      // The transaction is recorded in finally, so it is updated even when enlisting throws.
      currentTransaction = state.transaction;
    }
  }

  protected void setConnection(ThreadState state) throws SQLException
  {
    if (JTAdebug)
      debug("setConnection(): begin");
    int status = 5;
    try
    {
      if (state.transaction != null)
        status = state.transaction.getStatus();
    }
    catch (SystemException io)
    {
      throw new SQLException("SystemException: " + io.getMessage());
    }
    if (JTAdebug)
    {
      debug("setConnection()---transaction= " +
          state.transaction);
    }

    // A committing transaction is treated like no transaction and uses the non-transactional
    // connection. Without a nonTXSource, the XA path is taken even outside transactions.
    if ((state.transaction == null || status == Status.STATUS_COMMITTING) && source.nonTXSource != null)
    {
      if (JTAdebug)
      {
        debug("setConnection()---Getting a Non-Transactional Connection");
      }

      // The non-transactional connection is opened once and reused until close.
      if (nonTransactionalConnection == null) {
        if (username != null)
          nonTransactionalConnection = source.nonTXSource
              .getConnection(username, password);
        else
          nonTransactionalConnection = source.nonTXSource.getConnection();
      }
      usingXA = false;
      connection = nonTransactionalConnection;
    }
    else
    {
      // The XA resource and its connection are obtained once. Only those two are kept, not the
      // XAConnection itself.
      if (resource == null)
      {
        XAConnection xaConnection;
        // The data source's getPooledConnection is used directly for this data source type. Other
        // XA sources go through getPooledInstance first.
        if (source.getXASource() instanceof OracleXAPoolDataSource)
        {
          if (username != null)
            xaConnection = (XAConnection) source.getPooledConnection(username,
                password);
          else
            xaConnection = (XAConnection) source.getPooledConnection();
        }
        else
        {
          if (username != null)
            xaConnection = (XAConnection) source.getPooledInstance(username,
                password).getPooledConnection();
          else
            xaConnection = (XAConnection) source.getPooledInstance()
                .getPooledConnection();
        }
        resource = xaConnection.getXAResource();
        transactionalConnection = xaConnection.getConnection();

        // Both resource kinds get the data source's dblink name, which setdblink stores in upper
        // case.
        if (resource instanceof OracleXAResource)
        {
          if (JTAdebug)
            debug("setConnection()---setting xaresource to dblink = " + source.
                getdblink());

          ( (OracleXAResource) resource).setDBLink(source.getdblink());
        }
        else {
        if (resource instanceof OracleXAPoolConnection)
        {
          if (JTAdebug)
            debug("setConnection()---setting xaresource to dblink = " + source.
                getdblink());

          ((OracleXAPoolConnection)resource).setDBLink(source.getdblink());
        }
        }
      }
      usingXA = true;
      connection = transactionalConnection;
    }
    if (JTAdebug)
      debug("setConnection(): end");
  }

  protected void finalize()
  {
    // Only an unclosed wrapper is reported and closed. Any failure from close is ignored.
    if (closed)
      return;

    if (JTAdebug)
    {
      debug("finalize(): begin---this:: " + this + "  is NOT Closed");
    }

    System.err.println("OrionCMTConnection not closed, check your code!");

    System.err.println("Logical connection not closed, check your code!");

    if (stackTrace == null)
    {
      System.err.println(
          "(Use -Djdbc.connection.debug=true to find out where the leaked connection was created)");
    }
    else
    {
      System.err.println("Created at: ");
      stackTrace.printStackTrace();
    }

    try
    {
      this.close();
    }
    catch (SQLException e)
    { // silent
    }

    if (JTAdebug)
      debug("finalize(): end");
  }

  /**
   * Reenlists the connection into the current transaction if it was delisted
   * using tmSuspend before.
   */

  private void tryToReenlist(ThreadState state) throws SQLException
  {
    if (JTAdebug)
      debug("tryToReenlist(state): begin");
    try
    {
      // An Oracle resource is re-enlisted when the transaction no longer lists it, and a false
      // result from reEnlistResource is turned into SQLException. A pool-connection resource
      // instead re-enlists all resources, but only while the transaction is suspended.
      if (resource instanceof OracleXAResource
          && !state.transaction.checkCurrentResourceIsEnlisted(resource))
      {

          if (!state.transaction.reEnlistResource(resource))
          {
            if (JTAdebug)
            {
              debug("tryToReenlist(state)---Could not reEnlist connection");
            }
            throw new SQLException("Could not reEnlistConnection");
          }
      }
      else if ( (resource instanceof OracleXAPoolConnection)
          && (state.transaction.isStatusSuspended()))
      {
        state.transaction.reEnlistAllResources();
      }
    }
    catch (RollbackException e) {
      throw new SQLException(
          "RollbackException: " + e.getMessage());
    }
    catch (SystemException e)
    {
      throw new SQLException("SystemException: " + e.getMessage());
    }
    finally
    {
      if (JTAdebug)
        debug("tryToReenlist(state): end");
    }
  }

  /**
   * Delists the resource from the current transaction (if any) using
   * TMSUSPEND and enlists it in the new transaction (if any).
   */
  private void tryToDelistEnlist(ThreadState state) throws SQLException
  {
    if (JTAdebug)
      debug("tryToDelistEnlist(state): begin");
    try
    {
      // The resource is suspended with TMSUSPEND rather than ended, so tryToReenlist can bring it
      // back later.
      if (currentTransaction != null)
        currentTransaction.delistResource(resource,
                                         XAResource.TMSUSPEND);
      else
        endBlock(true);

      if (state.transaction != null)
        state.transaction.enlistResource(resource, null);
    }
    catch (SystemException e)
    {
      e.printStackTrace();
      throw new SQLException("SystemException: " + e.getMessage());
    }
    catch (RollbackException e) {
      throw new SQLException(
          "RollbackException: " + e.getMessage());
    }
    finally
    {
      if (JTAdebug)
        debug("tryToDelistEnlist(state): end");
    }
  }

  public void close() throws SQLException
  {
    if (JTAdebug)
    {
      debug("close(): begin");
      debug("close(): begin---nonTransactionalConnection = " +
          nonTransactionalConnection);
      debug("close(): begin---transactionalConnection = " +
          transactionalConnection);
      debug("close(): begin---connection = " + connection);
      debug("close(): begin---this.closed = " + this.closed);
    }

    if (closed)
    {
      if (JTAdebug)
        debug("close(): end---Already closed::" + this);
      return;
    }

    // closed is set before any step that can throw, so a failed close is never retried by a later
    // close or by finalize.
    closed = true;
    try
    {
    // Pending non-transactional work is committed, and the resource is delisted with TMSUCCESS
    // from any transaction still current.
    endBlock(true);

    if (currentTransaction != null && resource != null)
    {
      try
      {
        currentTransaction.delistResource(resource, XAResource.TMSUCCESS);
      }
      catch (SystemException e)
      {
        throw new SQLException("Error delisting XAResource: " + e);
      }
    }
    }
    finally
    {
    // The nested finally blocks close each underlying connection and clear all references, even
    // when an earlier step throws.
    try
    {
      if (nonTransactionalConnection != null)
        nonTransactionalConnection.close();
    }
    finally
    {
      try
      { // close the connection
        if (transactionalConnection != null)
        {
          transactionalConnection.close();
        }
      }
      finally
      {
        connection = null;
        nonTransactionalConnection = null;
        transactionalConnection = null;
        if (JTAdebug)
        {
          debug("close(): end---nonTransactionalConnection = " +
              nonTransactionalConnection);
          debug("close(): end---transactionalConnection = " +
              transactionalConnection);
          debug("close(): end---connection = " + connection);
          debug("close(): end---this.closed = " + this.closed);
          debug("close(): end---Closed:: " + this);

          debug("close(): end");
        }
      }
    }
    }
  }

  /**
   * Commits or rolls back any non-transactionally performed changes.
   *
   * @param succeed  whether to commit (true) or rollback (false) the changes.
   */
  public void endBlock(boolean succeed) throws SQLException
  {
    if (nonTXDirty == false)
      return;

    // The flag is cleared before committing, so a failing commit or rollback is not repeated on
    // the next call.
    nonTXDirty = false;

    // super.commit is used rather than this class's commit, because that method would run
    // intercept again and refuse when a transaction is current.
    if (succeed)
      super.commit();
    else
      super.rollback();
  }

  public boolean isClosed()
  {
    return this.closed;
  }

  public void commit() throws SQLException
  {
    // intercept runs first so that currentTransaction reflects the calling thread before the
    // check.
    intercept();

    if (currentTransaction != null)
      throw new SQLException(
          "calling commit() is not allowed on a container-managed transactions Connection");

    connection.commit();
  }

  public void rollback() throws SQLException
  {
    intercept();

    if (currentTransaction != null)
      throw new SQLException(
          "calling rollback() is not allowed on a container-managed transactions Connection");

    connection.rollback();
  }

  public void setAutoCommit(boolean flag) throws SQLException
  {
    intercept();

    // Only enabling autocommit is refused inside a transaction. Disabling it is passed through.
    if (flag && currentTransaction != null)
      throw new SQLException(
          "calling setAutoCommit(true) is not allowed on a container-managed transactions Connection");

    connection.setAutoCommit(flag);
  }

  // This can help in checking whether XA is being used
  public boolean getUsingXAFlag()
  {
    // Reflects the choice made by the most recent setConnection: true when the XA connection was
    // selected.
    return usingXA;
  }

  protected void debug(String val)
  {
    // Each line is prefixed with the current thread state, so output from several threads can be
    // told apart.
    System.out.println(
        "Thr[" + ThreadState.getCurrentState().toString() +
        "]-OrionCMTConnection." + val);
  }

}
