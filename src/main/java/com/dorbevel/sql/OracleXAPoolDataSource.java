/*
 * Exposes an Oracle XA connection cache as an XADataSource. getXAConnection hands out a new
 * OracleXAPoolConnection bound to this data source, while getConnectionXA is the method that draws
 * a physical XAConnection from the cache. The pool setters pass limits and timeouts on to the
 * cache, so the cache must be set first. Two helpers compare and hash Xid values by their
 * transaction id, branch qualifier and format id.
 */
package com.dorbevel.sql;

import com.dorbevel.util.Logger;
import com.dorbevel.util.LoggingDestroyable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.sql.SQLException;
import java.util.Hashtable;

import javax.sql.XAConnection;
import javax.sql.XADataSource;
import javax.transaction.xa.Xid;

import oracle.jdbc.pool.OracleXAConnectionCacheImpl;

public class OracleXAPoolDataSource implements XADataSource, Serializable,
    Runnable, LoggingDestroyable
{
  private String name;
  /**
   * The backing cache. setTimeout, setMaxConnections, getURL and getConnectionXA all call it
   * directly, so it must be set by the constructor or setDataSource before they run.
   */
  private OracleXAConnectionCacheImpl source;

  protected transient PrintWriter logWriter;

  protected int loginTimeout;
  protected Hashtable xaInfoMap = new Hashtable();
  private String username;
  private String password;
  private int minConnections;
  private boolean isMinConnectionSet = false;

  public OracleXAPoolDataSource()
  {
  }

  public OracleXAPoolDataSource(XADataSource source)
  {
    // The cast makes any XADataSource that is not an OracleXAConnectionCacheImpl fail here with
    // ClassCastException.
    this.source = (OracleXAConnectionCacheImpl) source;
  }

  public PrintWriter getLogWriter()
  {
    return logWriter;
  }

  public void setLogWriter(PrintWriter out) throws SQLException
  {
    // The writer is handed to the cache only if a cache is already set when this is called.
    logWriter = out;
    if (source != null)
      source.setLogWriter(out);
  }

  public int getLoginTimeout()
  {
    return loginTimeout;
  }

  public void setLoginTimeout(int seconds)
  {
    loginTimeout = seconds;
  }

  public String getURL()
  {
    try
    {
      return source.getURL();
    }
    catch (SQLException e)
    {
      // The checked SQLException is wrapped so that getURL can be called without declaring it.
      throw new IllegalStateException("Caught SQLException in getURL", e);
    }

  }

  public void setDataSource(XADataSource source)
  {
    this.source = (OracleXAConnectionCacheImpl)source;
  }

  public XAConnection getXAConnection() throws SQLException
  {
    return new OracleXAPoolConnection(this, username, password);
  }

  public XAConnection getXAConnection(String user, String password)
      throws SQLException
  {
    return new OracleXAPoolConnection(this, user, password);
  }

  public void run()
  {
    if (source instanceof Runnable)
      ((Runnable) source).run();
  }

  public void setTimeout(int time) throws SQLException
  {
    // The cache wake-up interval is a quarter of the inactivity timeout plus one, using integer
    // division; for example, time 60 gives 60/4+1 = 16, and time 0 still gives 1.
    source.setThreadWakeUpInterval(time / 4 + 1);
    source.setCacheInactivityTimeout(time);
  }

  /**
   * Sets the maximum number of connections cached by the source.
   *
   * @param max the maximum number of connections
   */
  public void setMaxConnections(int max) throws SQLException
  {
    source.setMaxLimit(max);
  }

  public void setMinConnections(int min)
  {
    minConnections = min;
  }

  public XAConnection getConnectionXA(String username, String password)
      throws SQLException
  {
    XAConnection xac = null;
    // The caller's user name wins, then the stored credentials, then the cache's default login.
    if (username != null)
      xac = source.getXAConnection(username, password);
    else if (this.username != null)
      xac = source.getXAConnection(this.username, this.password);
    else
      xac = source.getXAConnection();

    // The minimum limit is set only after a connection has been obtained, and only while
    // minConnections is positive and isMinConnectionSet is false.
    if (!isMinConnectionSet && minConnections > 0)
      source.setMinLimit(minConnections);

    return xac;
  }

  public void destroy(Logger logger)
  {
  }

  /**
   * Two Xids are equal when their global transaction id bytes, branch qualifier bytes and format
   * id all match. Any other object types fall through to o1.equals(o2).
   */
  public boolean equals(Object o1, Object o2)
  {
    try
    {
      Xid xa1 = (Xid) o1;
      Xid xa2 = (Xid) o2;

      // check GlobalTransactionId
      byte[] val1 = xa1.getGlobalTransactionId();
      byte[] val2 = xa2.getGlobalTransactionId();

      if (val1.length != val2.length)
        return false;

      for (int j = 0; j < val1.length; j++)
      {
        if (val1[j] != val2[j])
          return false;
      }

      // check BranchQualifier
      val1 = xa1.getBranchQualifier();
      val2 = xa2.getBranchQualifier();

      if (val1.length != val2.length)
        return false;

      for (int j = 0; j < val1.length; j++)
      {
        if (val1[j] != val2[j])
          return false;
      }

      // check FormatId
      if (xa1.getFormatId() != xa2.getFormatId())
        return false;
      return true;
    }
    catch (ClassCastException e)
    {
      return o1.equals(o2);
    }
  }

  public int hashCode(Object o)
  {
    try
    {
      // Calculate the Hash code based on the GlobalTransactionId,
      // BranchQualifier and the FormatId
      Xid xa = (Xid) o;
      // Each byte doubles the running value and then adds itself. For example, a transaction id
      // {1,2} with qualifier {3} and format 4 gives 1, 4, 11, then 15. Bytes are signed, and
      // because the value doubles for every later byte, only the last 32 bytes of the combined
      // sequence affect h.
      int h = 0;
      byte[] val = xa.getGlobalTransactionId();

      for (int j = 0; j < val.length; j++)
      {
        h *= 2;
        h += val[j];
      }

      val = xa.getBranchQualifier();

      for (int j = 0; j < val.length; j++)
      {
        h *= 2;
        h += val[j];
      }

      h += xa.getFormatId();
      return h;
    }
    catch (ClassCastException e)
    {
      return o.hashCode();
    }
  }

  public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
  {
    throw new java.sql.SQLFeatureNotSupportedException("getParentLogger");
  }
}
