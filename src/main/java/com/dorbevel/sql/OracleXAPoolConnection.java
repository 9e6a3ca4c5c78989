/*
 * Wraps a pooled Oracle XA connection so that the logical connections and XA enlistments made from
 * one thread share a single physical XAConnection, XAResource and JDBC Connection. All shared
 * state lives in an OracleXAPoolInfo entry of the data source's xaInfoMap. The entry is keyed by
 * the id of the thread that built the wrapper, and it is read and stored while synchronized on the
 * data source. start() opens or joins the physical resource and raises both the per-branch
 * resource count and the per-XAConnection use count. end() lowers the resource count, and ends the
 * physical branch only at its last enlistment or on suspend; commit() and rollback() act on the
 * shared resource and drop the branch's saved count, and close() lowers the use count and closes
 * the physical connection once it reaches zero. A wrapper has no real connection or resource until
 * start() binds one.
 */
package com.dorbevel.sql;

import com.dorbevel.server.ThreadState;
import com.dorbevel.transaction.MarshallingXAException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.sql.ConnectionEventListener;
import javax.sql.XAConnection;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import oracle.jdbc.OracleConnection;
import oracle.jdbc.xa.OracleXAResource;

public class OracleXAPoolConnection extends FilterConnection
  implements XAConnection, XAResource
{
  /**
   * Read once when the class loads; "true" in any casing in the transaction.debug system property
   * turns on the console tracing used throughout.
   */
  public static final boolean DEBUG = System.getProperty("transaction.debug", "false").equalsIgnoreCase("true");

  /**
   * Data source whose xaInfoMap holds the per-thread state and whose monitor guards reads and
   * stores of that map.
   */
  protected OracleXAPoolDataSource source;
  protected int timeout;
  protected String username;
  protected String password;
  /**
   * Physical resource and XAConnection this wrapper adopted from the thread's shared state; both
   * stay null until start() binds them, and close() clears xac once the physical connection is
   * closed.
   */
  protected XAResource xar;
  protected XAConnection xac;
  protected Xid xid;
  protected List connectionEventListeners;
  protected ConnectionEventListener defaultListener;
  /**
   * Passed to setDBLink on the physical resource whenever start() works with an OracleXAResource.
   */
  private String dblink;
  /**
   * Set on the other wrapper by isSameRM(), so each wrapper records the last one that compared
   * itself against it.
   */
  protected OracleXAPoolConnection otherCompared;
  /**
   * Id of the thread that constructed the wrapper, taken from ThreadState; every xaInfoMap lookup
   * uses it, so a wrapper reaches its creating thread's entry even when called from another
   * thread.
   */
  private Integer tid;

  /**
   * Always throws, so only the username/password constructor yields an instance.
   */
  public OracleXAPoolConnection(OracleXAPoolDataSource source)
    throws SQLException
  {
    super(null);

    throw new SQLException("Username password null in OracleXAPoolConnection");
  }

  /**
   * Binds no physical connection; the wrapped connection starts null and start() fills it in from
   * the thread's shared state.
   */
  public OracleXAPoolConnection(OracleXAPoolDataSource source, String username, String password)
    throws SQLException
  {
    super(null);

    this.tid = new Integer(ThreadState.getCurrentState().id);
    this.source = source;
    this.username = username;
    this.password = password;
  }

  /**
   * Delegates to the resource this wrapper adopted in start(); with none bound it returns -1
   * rather than a vote from a resource.
   */
  public int prepare(Xid xid)
    throws XAException
  {
    if (this.xar != null) {
      return this.xar.prepare(xid);
    }

    return -1;
  }

  /**
   * Answers with the bound resource's list, or an empty array when none is bound.
   */
  public Xid[] recover(int status)
    throws XAException
  {
    if (DEBUG) System.out.println("OracleXAPoolConnection.recover: begin");

    if (this.xar != null) {
      return this.xar.recover(status);
    }

    if (DEBUG) {
      System.out.println("OracleXAPoolConnection.recover: end");
    }

    return new Xid[0];
  }

  /**
   * Rolls back through the resource in the thread's shared state rather than this wrapper's own
   * field, so it also works on a wrapper that never started the branch.
   */
  public void rollback(Xid xid)
    throws XAException
  {
    if (DEBUG) {
      System.out.println("OracleXAPoolConnection.rollback: begin");
    }

    synchronized (this.source) {
      try {
        OracleXAPoolInfo xapInfo = (OracleXAPoolInfo)this.source.xaInfoMap.get(this.tid);

        // Missing state or a missing resource makes rollback return quietly, whereas commit()
        // throws when the state is missing.
        if (xapInfo == null) {
          if (DEBUG) {
            System.out.println("OracleXAPoolConnection.rollback: xapInfo is null");
          }

          return;
        }
        if (xapInfo.xar == null) {
          return;
        }
        if (DEBUG) {
          System.out.println("Thread " + this.tid + ": " + xapInfo.xar + ".rollback(" + xid + "): begin");
        }

        xapInfo.xar.rollback(xid);

        if (DEBUG) {
          System.out.println("Thread " + this.tid + ": " + xapInfo.xar + ".rollback(" + xid + "): end");
        }

        synchronized (this.source) {
          // After a rollback the branch needs no saved resource count; the entry is then stored
          // again under the same thread id.
          xapInfo.xidToXARCount.remove(xid);
          this.source.xaInfoMap.put(this.tid, xapInfo);
        }
      } catch (XAException e) {
        // An XAException whose errorCode is 2051 is printed and swallowed; any other one, and any
        // other exception type, is replaced by a new XAException that carries only a message.
        System.out.println("Error code = " + e.errorCode);

        if (e.errorCode == 2051)
          ;
        else throw new XAException("rollback failed");
      } catch (Exception e) {
        System.out.println("Error code = don't know");
        throw new XAException("rollback failed");
      }
    }

    if (DEBUG)
      System.out.println("Thread " + this.tid + ": " + "OracleXAPoolConnection.rollback: end");
  }

  public void setDBLink(String dblink)
  {
    this.dblink = dblink;
  }

  /**
   * Overloads rather than overrides Object.equals, so it applies only when the argument's static
   * type is XAResource; two wrappers match only when both have bound resources and those resources
   * are equal.
   */
  public boolean equals(XAResource other)
  {
    if (DEBUG) System.out.println("Into OracleXAPoolConnection.equal begin");

    if (!(other instanceof OracleXAPoolConnection)) {
      return false;
    }
    if ((this.xar == null) || (((OracleXAPoolConnection)other).xar == null))
    {
      return false;
    }
    return this.xar.equals(((OracleXAPoolConnection)other).xar);
  }

  /**
   * Enlists this wrapper in branch xid, reusing the thread's physical resource where it can.
   * TMJOIN takes the join path; any other flag sets the branch's shared count to 1. Every failure,
   * including SQL errors from opening a connection, is printed and rethrown as
   * MarshallingXAException.
   */
  public void start(Xid xid, int status) throws XAException
  {
    if (DEBUG) System.out.println("Thread " + this.tid + ": " + "OracleXAPoolConnection.start: begin");

    OracleXAPoolInfo xapInfo = null;

    // A null map or a missing entry leaves xapInfo null; the join path expects an entry, and the
    // exception raised without one surfaces through the last catch clause.
    synchronized (this.source) {
      if (this.source.xaInfoMap != null) {
        xapInfo = (OracleXAPoolInfo)this.source.xaInfoMap.get(this.tid);
      }
    }
    try
    {
      this.xid = xid;

      if (status == TMJOIN)
      {
        // Xids are compared by reference, so an equal but distinct Xid object also counts as a
        // switch of branch. If the previous branch still has enlistments, end() suspends it before
        // the new branch's saved count is loaded, or 0 when none is saved.
        if (xapInfo.xid != null) {
          if (xapInfo.xid != xid) {
            this.xar = xapInfo.xar;

            if (xapInfo.resourceCount > 0)
            {
              if (DEBUG) System.out.println("Thread " + this.tid + ": " + "This means the earlier txn was suspended, but xar not ended");

              end(xapInfo.xid, TMSUSPEND);
            }

            this.xid = xid;
            xapInfo.xid = xid;

            Integer resCount = (Integer)xapInfo.xidToXARCount.get(xid);
            xapInfo.resourceCount = (resCount != null ? resCount.intValue() : 0);

            if (DEBUG) System.out.println("Xids don't match resourcecount = " + xapInfo.resourceCount);
          }
        }

        // A positive count means the branch is already started on the physical resource, so no
        // start call is sent; a wrapper without its own connection adds one enlistment and one use
        // of the XAConnection. Example: count 2 and use count 1 become 3 and 2.
        if (xapInfo.resourceCount > 0)
        {
          if (this.connection == null)
          {
            xapInfo.resourceCount += 1;

            Integer connCount = (Integer)xapInfo.connectionMap.get(xapInfo.xac);

            int connectionCount = connCount.intValue();
            xapInfo.connectionMap.put(xapInfo.xac, new Integer(++connectionCount));

            if (DEBUG) System.out.println("ConnectionCount = " + connectionCount);
          }
          this.connection = xapInfo.connection;
          this.xar = xapInfo.xar;
          this.xac = xapInfo.xac;
        }
        else if (xapInfo.resourceCount < 0)
        {
          // a negative count marks a suspended branch
          xapInfo.resourceCount = (-xapInfo.resourceCount);

          if (this.connection == null)
          {
            xapInfo.resourceCount += 1;

            Integer connCount = (Integer)xapInfo.connectionMap.get(xapInfo.xac);
            int connectionCount = connCount.intValue();
            xapInfo.connectionMap.put(xapInfo.xac, new Integer(++connectionCount));

            if (DEBUG) System.out.println("ConnectionCount = " + connectionCount);
          }

          this.xar = xapInfo.xar;
          this.xac = xapInfo.xac;
          this.connection = xapInfo.connection;

          if (DEBUG) System.out.println("Thread " + this.tid + ": " + this.xar + ".start(" + xid + ", " + status + "): begin");

          this.xar.start(xid, status);

          if (DEBUG) System.out.println("Thread " + this.tid + ": " + this.xar + ".start(" + xid + ", " + status + "): end");
        }
        else
        {
          // Count 0 means the branch has no enlistment yet. With no physical connection on this
          // thread, a new XAConnection is opened with use count 1; otherwise a wrapper not yet
          // bound adds one use.
          if (xapInfo.connection == null)
          {
            if (DEBUG) System.out.println("Opening new XAResource and Connection");

            xapInfo.xac = this.source.getConnectionXA(this.username, this.password);

            xapInfo.connectionMap.put(xapInfo.xac, new Integer(1));

            if (DEBUG) System.out.println("XAConnection in OracleXAPoolConnection.start = " + this.xac);

            xapInfo.xar = xapInfo.xac.getXAResource();

            if (DEBUG) System.out.println("this.xar = " + this.xar);

            xapInfo.connection = xapInfo.xac.getConnection();

            if (DEBUG) System.out.println("this.connection = " + this.connection);
          }
          else if (this.connection == null)
          {
            Integer connCount = (Integer)xapInfo.connectionMap.get(xapInfo.xac);
            int connectionCount = connCount.intValue();
            xapInfo.connectionMap.put(xapInfo.xac, new Integer(++connectionCount));

            if (DEBUG) System.out.println("ConnectionCount = " + connectionCount);
          }
          this.xar = xapInfo.xar;
          this.xac = xapInfo.xac;
          this.connection = xapInfo.connection;

          // The first enlistment raises the count from 0 to 1 before the physical start.
          xapInfo.resourceCount += 1;

          if (DEBUG) System.out.println("Thread " + this.tid + ": " + this.xar + ".start(" + xid + ", " + status + "): begin");

          this.xar.start(xid, status);

          if (DEBUG) System.out.println("Thread " + this.tid + ": " + this.xar + ".start(" + xid + ", " + status + "): end");

          if ((this.xar instanceof OracleXAResource)) {
            ((OracleXAResource)this.xar).setDBLink(this.dblink);
          }
        }
        this.xid = xid;

        xapInfo.xid = xid;

        synchronized (this.source) {
          // The count is saved per xid, so a later switch back to this branch in start() or end()
          // can restore it.
          xapInfo.xidToXARCount.put(xid, new Integer(xapInfo.resourceCount));

          this.source.xaInfoMap.put(this.tid, xapInfo);
        }

        if (DEBUG) {
          System.out.println("resourcecount in start(join): end = " + xapInfo.resourceCount);
        }

      }
      else
      {
        // Non-join path: connectionNeeded forces a fresh XAResource and Connection from a newly
        // opened XAConnection.
        boolean connectionNeeded = false;

        // Starts at 1, the use count for a freshly opened XAConnection; when the thread already
        // has one, the stored count replaces it, plus one if this wrapper was unbound. Example:
        // stored 1 with an unbound wrapper is stored back as 2.
        Integer connectionCount = new Integer(1);

        if ((xapInfo == null) || (xapInfo.xac == null))
        {
          this.xac = this.source.getConnectionXA(this.username, this.password);

          if (DEBUG) System.out.println("XAConnection in OracleXAPoolConnection.start = " + this.xac);

          connectionNeeded = true;
        }
        else {
          this.xac = xapInfo.xac;

          connectionCount = (Integer)xapInfo.connectionMap.get(xapInfo.xac);

          if (this.connection == null)
          {
            this.xar = xapInfo.xar;
            this.connection = xapInfo.connection;
            connectionCount = new Integer(connectionCount.intValue() + 1);
          }

          // An earlier branch still has enlistments. If its xid differs, end() suspends it while
          // the shared state still names the old xid, and the state then moves to the new xid.
          if (xapInfo.resourceCount > 0)
          {
            if (DEBUG) {
              System.out.println("Thread " + this.tid + ": " + "This means the earlier txn was suspended, but xar not ended ");
            }

            this.xar = xapInfo.xar;
            this.connection = xapInfo.connection;
            if (xid != xapInfo.xid) {
              end(xapInfo.xid, TMSUSPEND);

              this.xid = xid;
              xapInfo.xid = xid;
            }

          }

        }

        // Opens a resource and connection from this.xac when a new XAConnection was just obtained,
        // or when neither this wrapper nor the shared state had a connection.
        if (this.connection == null || connectionNeeded)
        {
          if (DEBUG) System.out.println("Opening new XAResource and Connection");

          this.xar = this.xac.getXAResource();
          this.connection = this.xac.getConnection();
        }

        if ((this.xar instanceof OracleXAResource)) {
          ((OracleXAResource)this.xar).setDBLink(this.dblink);
        }
        if (DEBUG) System.out.println("Thread " + this.tid + ": " + this.xar + ".start(" + xid + ", " + status + "): begin timeout = " + this.timeout);

        // The timeout stored by setTransactionTimeout() is applied only here, before a non-join
        // start; the join path never passes it on.
        this.xar.setTransactionTimeout(this.timeout);

        this.xar.start(xid, status);

        if (DEBUG) System.out.println("Thread " + this.tid + ": " + this.xar + ".start(" + xid + ", " + status + "): end");

        // A first start on this thread creates the shared entry; the assignments below then make
        // the entry name the resource, connection and xid just started, with count 1.
        if (xapInfo == null) {
          xapInfo = new OracleXAPoolInfo(this.xar, this.xac, this.connection, 1);
        }

        xapInfo.xac = this.xac;

        this.xid = xid;

        xapInfo.xid = xid;

        xapInfo.resourceCount = 1;

        xapInfo.xar = this.xar;
        xapInfo.connection = this.connection;

        synchronized (this.source) {
          xapInfo.xidToXARCount.put(xid, new Integer(xapInfo.resourceCount));

          if (DEBUG) System.out.println("ConnectionCount = " + connectionCount.intValue());

          xapInfo.connectionMap.put(xapInfo.xac, new Integer(connectionCount.intValue()));

          this.source.xaInfoMap.put(this.tid, xapInfo);
        }
      }
    }
    catch (SQLException e)
    {
      e.printStackTrace();

      throw new MarshallingXAException(new StringBuffer().append("SQL Error: ").append(e.getMessage()).toString(), e);
    }
    catch (XAException e)
    {
      e.printStackTrace();
      throw new MarshallingXAException(new StringBuffer().append("XA Error: ").append(e.getMessage()).toString(), e);
    }
    catch (Exception e) {
      e.printStackTrace();
      throw new MarshallingXAException(new StringBuffer().append("Error: ").append(e.getMessage()).toString(), e);
    }
  }

  /**
   * Only stores the value for the next non-join start() and reports success.
   */
  public boolean setTransactionTimeout(int timeout)
  {
    this.timeout = timeout;

    return true;
  }

  /**
   * Before comparing, it records this wrapper on the other one through setOtherCompared, even when
   * the answer is false. Wrappers from different data sources are never the same resource manager.
   */
  public boolean isSameRM(XAResource other)
  {
    if (DEBUG) System.out.println("in isSameRM: begin");

    try
    {
      if (!(other instanceof OracleXAPoolConnection)) {
        if (DEBUG) System.out.println("in issamerm: other not instanceof OracleXAPoolConnection:returning false");

        return false;
      }

      ((OracleXAPoolConnection)other).setOtherCompared(this);

      if (((OracleXAPoolConnection)other).source.equals(this.source))
      {
        // If the other side has no resource yet, it counts as the same RM only when this side has
        // one and the other's username matches, ignoring case, the user of this side's Oracle
        // connection.
        if (((OracleXAPoolConnection)other).xar == null)
        {
          if (!(this.xar instanceof OracleXAResource)) {
            return false;
          }
          OracleConnection oc = 
            (OracleConnection)((OracleXAResource)this.xar).getConnection();

          if (DEBUG) System.out.println("in issamerm " + getUserName() + "  " + oc.getUserName() + "  " + ((OracleXAPoolConnection)other).getUserName());

          if (oc.getUserName().equalsIgnoreCase(((OracleXAPoolConnection)other).getUserName()))
          {
            return true;
          }
          return false;
        }

        // With both resources bound, the Oracle resources decide through their own isSameRM; an
        // XAException from that call is printed and treated as false.
        try
        {
          return this.xar.isSameRM(((OracleXAPoolConnection)other).xar);
        } catch (XAException e) {
          System.out.println("XAException in isSameRM Error code = " + e.errorCode);

          return false;
        }
      }

      if (DEBUG) System.out.println("!((OracleXAPoolConnection)other).source.equals(this.source): returning false");

      return false;
    } catch (SQLException e) {
      System.out.println("Caught SQLException in isSameRM, returning false"); }
    return false;
  }

  public String getUserName() {
    return this.username;
  }

  public int getTransactionTimeout() {
    return this.timeout;
  }

  /**
   * Commits through the resource in the thread's shared state and drops the branch's saved count;
   * an entry with no resource returns without committing.
   */
  public void commit(Xid xid, boolean onePhase) throws XAException
  {
    try
    {
      // Every XAException here, including the one raised for missing state, is printed and
      // rethrown.
      synchronized (this.source) {
        OracleXAPoolInfo xapInfo = (OracleXAPoolInfo)this.source.xaInfoMap.get(this.tid);

        if (xapInfo == null) {
          if (DEBUG) System.out.println("Thread " + this.tid + ": " + "OracleXAPoolConnection.commit: xapInfo is null");

          throw new XAException("cannot commit: no xar");
        }
        if (xapInfo.xar == null) {
          return;
        }
        if (DEBUG) System.out.println("Thread " + this.tid + ": " + this.xar + ".commit(" + xid + "): begin");

        xapInfo.xar.commit(xid, onePhase);

        if (DEBUG) System.out.println("Thread " + this.tid + ": " + this.xar + ".commit(" + xid + "): end");

        xapInfo.xidToXARCount.remove(xid);
      }
    } catch (XAException e) {
      e.printStackTrace();
      System.out.println("commit failed: " + e.getMessage());
      throw e;
    }
  }

  public void removeUponTimeout(Xid xid)
  {
    synchronized (this.source) {
      // Drops all of this thread's state, whatever the xid passed, and closes its connection, which
      // a later close() can no longer reach.
      OracleXAPoolInfo xapInfo = (OracleXAPoolInfo)this.source.xaInfoMap.remove(this.tid);

      if ((xapInfo != null) && (xapInfo.connection != null)) {
        try {
          // A SQLException on close is printed and not rethrown.
          xapInfo.connection.close();
        } catch (SQLException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Lowers the enlistment count for xid, and ends the physical branch only when the last
   * enlistment leaves or the branch is suspended.
   */
  public void end(Xid xid, int status)
    throws XAException
  {
    if (DEBUG) System.out.println("Thread " + this.tid + ": " + "OracleXAPoolConnection.end: begin");

    OracleXAPoolInfo xapInfo;
    synchronized (this.source) {
      xapInfo = (OracleXAPoolInfo)this.source.xaInfoMap.get(this.tid);
    }
    if (xapInfo == null) {
      if (DEBUG) System.out.println("Thread " + this.tid + ": " + " xapInfo is null");

      return;
    }if (xapInfo.xid != xid)
    {
      // xid is not the active branch (reference comparison). A suspend then does nothing.
      // Otherwise only the saved count for xid changes: a negative count moves one step toward
      // zero, and any other count, or 0 if none is saved, is stored unchanged. Nothing reaches the
      // physical resource.
      if (status == TMSUSPEND) {
        if (DEBUG) System.out.println("Thread " + this.tid + ": " + "OracleXAPoolConnection.end: xids don't match: already suspended");

        return;
      }

      int resourceCount = 0;
      synchronized (this.source) {
        Integer resCount = (Integer)xapInfo.xidToXARCount.get(xid);
        resourceCount = resCount != null ? resCount.intValue() : 0;

        if (resourceCount < 0) {
          resourceCount++;
        }
        xapInfo.xidToXARCount.put(xid, new Integer(resourceCount));
      }

      if (DEBUG) System.out.println("Thread " + this.tid + ": " + "OracleXAPoolConnection.end: xids don't match meaning, nothing to end resourcecount for xid =" + resourceCount);

      return;
    }

    // A count of 0 (already ended) or a negative count (suspended) leaves everything unchanged.
    if (xapInfo.resourceCount == 0)
    {
      if (DEBUG) System.out.println("Thread " + this.tid + ": " + "OracleXAPoolConnection.end: end count was <= 0");

      return;
    }if (xapInfo.resourceCount < 0)
    {
      if (DEBUG) System.out.println("Thread " + this.tid + ": " + "OracleXAPoolConnection.end: end count was <= 0");

      return;
    }

    // Example: count 3 with TMSUCCESS becomes 2 with no physical end; count 1 ends the physical
    // branch and becomes 0; count 2 with TMSUSPEND ends it and becomes -2, which start() later
    // flips back. The physical end gets TMFAIL when asked and TMSUCCESS otherwise, TMSUSPEND
    // included.
    if ((this.xar != null) && ((xapInfo.resourceCount == 1) || (status == TMSUSPEND)))
    {
      if (DEBUG) System.out.println("Thread " + this.tid + ": " + this.xar + ".end(" + xid + ", " + TMSUCCESS + "): begin");

      this.xar.end(xid, (status == TMFAIL) ? status : TMSUCCESS);

      if (DEBUG) System.out.println("Thread " + this.tid + ": " + this.xar + ".end(" + xid + ", " + TMSUCCESS + "): end");

      if (status == TMSUSPEND) {
        xapInfo.resourceCount = (-xapInfo.resourceCount);
      }
      else
        xapInfo.resourceCount = 0; 
    } else {
      xapInfo.resourceCount -= 1;
    }

    if (DEBUG) System.out.println("OracleXAPoolConnection.end: end count = " + xapInfo.resourceCount);

    synchronized (this.source)
    {
      xapInfo.xidToXARCount.put(xid, new Integer(xapInfo.resourceCount));
      this.source.xaInfoMap.put(this.tid, xapInfo);
    }
  }

  /**
   * Forgets through the thread's shared resource; missing state or a missing resource does
   * nothing.
   */
  public void forget(Xid xid) throws XAException
  {
    if (DEBUG) System.out.println("Thread " + this.tid + ": " + "OracleXAPoolConnection.forget: begin");

    OracleXAPoolInfo xapInfo;
    synchronized (this.source) {
      xapInfo = (OracleXAPoolInfo)this.source.xaInfoMap.get(this.tid);

      if (xapInfo == null) {
        if (DEBUG) System.out.println("Thread " + this.tid + ": " + "OracleXAPoolConnection.forget: end xapInfo is null");

        return;
      }
    }

    if (xapInfo.xar != null) {
      xapInfo.xar.forget(xid);
    }
    if (DEBUG) System.out.println("Thread " + this.tid + ": " + "OracleXAPoolConnection.forget: end");
  }

  /**
   * Returns the wrapper itself until start() binds a physical resource, so callers can enlist the
   * wrapper and let start() pick the resource.
   */
  public XAResource getXAResource()
  {
    if (this.xar == null) {
      return this;
    }
    return this.xar;
  }

  /**
   * Releases this wrapper's use of the thread's shared XAConnection.
   */
  public void close()
    throws SQLException
  {
    if (DEBUG) System.out.println("Thread " + this.tid + ": " + "OracleXAPoolConnection.close: begin");

    synchronized (this.source)
    {
      OracleXAPoolInfo xapInfo = (OracleXAPoolInfo)this.source.xaInfoMap.get(this.tid);

      if ((xapInfo == null) || (this.xac == null))
      {
        if (DEBUG) System.out.println("Thread " + this.tid + ": " + "OracleXAPoolConnection.close: end-xapInfo is null or xac is null");

        return;
      }

      // Reads the use count of the physical XAConnection. A count already at 0, or a missing
      // entry, makes close a no-op.
      Integer connCount = (Integer)xapInfo.connectionMap.get(this.xac);
      int connectionCount = (connCount != null) ? connCount.intValue() : 0;
      if (connectionCount == 0) {
        if (DEBUG) System.out.println("Thread " + this.tid + ": " + "OracleXAPoolConnection.close: end: connectionCount = 0");

        return;
      }
      xapInfo.connectionMap.put(xapInfo.xac, new Integer(--connectionCount));

      if (DEBUG) System.out.println("Thread " + this.tid + ": " + "OracleXAPoolConnection.connectionCount = " + connectionCount);

      // Example: use count 2 drops to 1 and the physical connection stays open for its other
      // users. A count of 1 drops to 0; if this wrapper holds the connection, it is closed and the
      // shared XAConnection and connection are cleared, so the next start() opens new ones.
      if ((connectionCount != 0) || (this.connection == null))
      {
        if (DEBUG) System.out.println("Thread " + this.tid + ": " + "OracleXAPoolConnection.close: end : xapInfo.connectioncount= " + connectionCount);

        this.source.xaInfoMap.put(this.tid, xapInfo);
      }
      else
      {
        this.connection.close();
        this.connection = null;

        xapInfo.connectionMap.remove(xapInfo.xac);
        xapInfo.xac = null;
        this.xac = null;
        xapInfo.connection = null;

        this.source.xaInfoMap.put(this.tid, xapInfo);
      }
    }

    if (DEBUG) System.out.println("Thread " + this.tid + ": " + "OracleXAPoolConnection.close: end");
  }

  public void closeAll()
  {
  }

  /**
   * Last wrapper that called isSameRM() on this one, or null if none has.
   */
  public OracleXAPoolConnection getOtherCompared() {
    return this.otherCompared;
  }

  public void setOtherCompared(OracleXAPoolConnection o) {
    this.otherCompared = o;
  }

  public OracleXAPoolDataSource getSource() {
    return this.source;
  }

  /**
   * Like getXAResource(), returns the wrapper itself until start() binds a physical connection.
   */
  public Connection getConnection()
    throws SQLException
  {
    if (this.connection == null) {
      return this;
    }
    return this.connection;
  }

  /**
   * Listeners reach the physical XAConnection only when one is bound; before start() they are
   * dropped.
   */
  public synchronized void addConnectionEventListener(ConnectionEventListener listener)
  {
    if (this.xac != null)
      this.xac.addConnectionEventListener(listener);
  }

  public synchronized void removeConnectionEventListener(ConnectionEventListener listener)
  {
    if (this.xac != null)
      this.xac.removeConnectionEventListener(listener);
  }

  /**
   * Follows the same rule as connection listeners: dropped while no XAConnection is bound.
   */
  public synchronized void addStatementEventListener(javax.sql.StatementEventListener listener)
  {
    if (this.xac != null)
      this.xac.addStatementEventListener(listener);
  }

  public synchronized void removeStatementEventListener(javax.sql.StatementEventListener listener)
  {
    if (this.xac != null)
      this.xac.removeStatementEventListener(listener);
  }
}
