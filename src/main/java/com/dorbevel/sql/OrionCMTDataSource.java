package com.dorbevel.sql;

import com.dorbevel.server.ThreadState;
import com.dorbevel.server.administration.DataSourceRuntimeInfo;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;

import javax.sql.ConnectionPoolDataSource;
import javax.sql.DataSource;
import javax.sql.PooledConnection;
import javax.sql.XADataSource;

import oracle.jdbc.pool.OracleConnectionCacheImpl;

/**
 * Data source for container-managed transactions. Its connections use the XA
 * data source inside transactions and the non-transactional data source
 * outside of them.
 */
public class OrionCMTDataSource extends OrionPooledDataSource implements
    Serializable
{
  /**
   * XA source; getPooledConnection throws NullPointerException while it is unset.
   */
  private XADataSource source;

  /**
   * The non-transactional data source used for connections when not inside
   * transactions.
   */
  public DataSource nonTXSource;
  /**
   * Transient, so listeners are not kept across serialization.
   */
  private transient DataSourceListener[] listeners;
  private boolean isOracleDriver = false;
  private String dblink;

  protected PooledConnection getPooledConnection() throws SQLException
  {
    if (source == null)
      throw new NullPointerException("XADataSource was null");

    // Without configured credentials, the XA source's default connection is used.
    if (username == null)
      return source.getXAConnection();
    else
      return source.getXAConnection(username, password);
  }

  protected PooledConnection getPooledConnection(String username,
      String password) throws SQLException
  {
    if (source == null)
      throw new NullPointerException("XADataSource was null");

    return source.getXAConnection(username, password);
  }

  protected OrionPooledDataSource getSourceInstance()
  {
    // Only the XA and non-transactional sources are copied; dblink, the Oracle flag and listeners
    // start at their defaults.
    OrionCMTDataSource src = new OrionCMTDataSource();
    src.source = source;
    src.nonTXSource = nonTXSource;
    return src;
  }

  /**
   * Sets the XA data source used by this CMT data source.
   * 
   * @param source the XA data source.
   * @see XADataSource
   */
  public void setXADataSource(XADataSource source)
  {
    this.source = source;
  }

  /**
   * Gets the XA data source used by this CMT data source.
   * 
   * @return the XA data source.
   */
  public XADataSource getXADataSource()
  {
    return source;
  }

  public void setOracleDriver(boolean isOracleDriver)
  {
    this.isOracleDriver = isOracleDriver;
  }

  public boolean isOracleDriver()
  {
    return this.isOracleDriver;
  }

  public Connection getConnection() throws SQLException
  {
    // if no driver name is preset, check whether it is an Oracle connection
    if (DriverManagerDataSource.DEBUG)
    {
      // Debug mode always returns a DebugConnection, without the Oracle wrapper.
      return new DebugConnection(new OrionCMTConnection(this, username,
          password), true);
    }

    // Oracle wrapping applies when the flag is set or when the XA source's class name matches one
    // of these names exactly. Subclasses of those classes do not match.
    if (!isOracleDriver &&
        !source.getClass().getName().equals(
        "oracle.jdbc.xa.client.OracleXADataSource") &&
        !source.getClass().getName().equals(
        "com.dorbevel.sql.OracleXAPoolDataSource"))
    {
      return new OrionCMTConnection(this, username, password);
    }
    else
    {
      return new OrclCMTConnection(new OrionCMTConnection(this, username,
          password));
    }
  }

  public Connection getConnection(String username, String password)
      throws SQLException
  {

    // if no driver name is preset, check whether it is an Oracle connection
    if (DriverManagerDataSource.DEBUG)
    {
      return new DebugConnection(new OrionCMTConnection(this, username,
          password), true);
    }

    // Same selection as getConnection(), but with the given credentials instead of the configured
    // ones.
    if (!isOracleDriver &&
        !source.getClass().getName().equals(
        "oracle.jdbc.xa.client.OracleXADataSource") &&
        !source.getClass().getName().equals(
        "com.dorbevel.sql.OracleXAPoolDataSource"))
    {
      return new OrionCMTConnection(this, username, password);
    }
    else
    {
      return new OrclCMTConnection(new OrionCMTConnection(this, username,
          password));
    }
  }

  /**
   * Sets the non-transactional data source to use with this CMT data source.
   * The given source is wrapped in a pooled data source.
   * 
   * @param source the ConnectionPoolDataSource to act as non-transactional
   *               source.
   */
  public void setNonTXDataSource(ConnectionPoolDataSource source)
  {
    nonTXSource = new OrionPooledDataSource(source);
  }

  /**
   * Any other DataSource is adapted into a connection pool source and then pooled.
   * Non-transactional connections therefore always come from a pool or an Oracle cache.
   */
  public void setNonTXDataSource(DataSource source)
  {
    // OracleConnectionCacheImpl and OrionPooledDataSource are used as they are
    if ( (source instanceof OracleConnectionCacheImpl))
      nonTXSource = source;
    else if (source instanceof OrionPooledDataSource)
      nonTXSource = source;
    else
      nonTXSource = new OrionPooledDataSource(new
                                              DriverManagerConnectionPoolDataSource
                                              (source));
  }

  /**
   * Cleans up the cache that is used with this data source, and cleans up the
   * non-transactional source if there is one.
   */
  public void removeCache()
  {
    if (nonTXSource != null && nonTXSource instanceof OrionPooledDataSource)
      ( (OrionPooledDataSource) nonTXSource).removeCache();

    super.removeCache();
  }

  /**
   * Sets the timeout for connections used by this data source, and passes it
   * on to the non-transactional source if there is one.
   */
  public void setTimeout(int timeout)
  {
    // this is OUR timeout -- not to be passed onto super
    this.timeout = timeout;

    // Without a pooled non-TX source, the timeout is only stored here.
    if (nonTXSource != null && nonTXSource instanceof OrionPooledDataSource)
      ( (OrionPooledDataSource) nonTXSource).setTimeout(timeout);
  }

  /**
   * Sets a maximum cap on connections available from this DataSource. This
   * source allows ten times the given number; the non-transactional source
   * gets the given number.
   * 
   * @param maxConnections the maximum number of connections.
   */
  public void setMaxConnections(int maxConnections)
  {
    // For example, 20 allows 200 connections here and 20 in the non-transactional source.
    this.maxConnections = maxConnections * 10;

    if (nonTXSource != null && nonTXSource instanceof OrionPooledDataSource)
      ( (OrionPooledDataSource) nonTXSource).setMaxConnections(maxConnections);
  }

  /**
   * Sets the minimum number of connections to be retained in the cache of the
   * non-transactional source.
   * 
   * @param minConnections the mimimum number of connections to be retained in
   *                       the cache.
   */
  public void setMinConnections(int minConnections)
  {
    // push down our setting for minimum connections to the non-tx data
    // source.
    if (nonTXSource != null && nonTXSource instanceof OrionPooledDataSource)
      ( (OrionPooledDataSource) nonTXSource).setMinConnections(minConnections);
  }

  /**
   * Sets the name of the distributed XA DBLink to be accessed over the XA link.
   * 
   * @param dblink the name of the remote database's global name, by which it can
   *               be accessed.
   */
  public void setdblink(String dblink)
  {
    if (System.getProperty("transaction.debug", "false").equalsIgnoreCase("true"))
      System.out.println("Setting dblink in OrionPooledDataSource2" + dblink);

    // dblink must not be null. It is stored uppercased, so "remote" and "REMOTE" name the same
    // link.
    this.dblink = dblink.toUpperCase();
  }

  /**
   * Gets the name of the distributed XA DBLink.
   * 
   * @return the name of the remote database as defined by it's global name.
   */
  public String getdblink()
  {
    return dblink;
  }

  /**
   * To be used to show the admin utility.
   */
  public int getCachedConnections()
  {
    // Totals cover both pools when the non-TX source is pooled here.
    if (nonTXSource != null && nonTXSource instanceof OrionPooledDataSource)
      return ( (OrionPooledDataSource) nonTXSource).getCachedConnections() +
          super.getCachedConnections();
    else
      return super.getCachedConnections();
  }

  /**
   * To be used to show the admin utility.
   */
  public int getUsedConnections()
  {
    if (nonTXSource != null && nonTXSource instanceof OrionPooledDataSource)
      return ( (OrionPooledDataSource) nonTXSource).getUsedConnections() +
          super.getUsedConnections();
    else
      return super.getUsedConnections();
  }

  /**
   * To be used to show the admin utility.
   */
  public DataSourceRuntimeInfo getRuntimeInfo()
  {
    return super.getRuntimeInfo();
  }

  /**
   * Adds a listener to this data source.
   */
  public void addDataSourceListener(DataSourceListener listener)
  {
    // The array is replaced rather than changed in place, growing by one per call; duplicate
    // listeners are not filtered.
    if (listeners == null)
    {
      DataSourceListener[] nlisteners = new DataSourceListener[1];
      nlisteners[0] = listener;
      listeners = nlisteners;
    }
    else
    {
      DataSourceListener[] nlisteners =
          new DataSourceListener[listeners.length + 1];
      System.arraycopy(listeners, 0, nlisteners, 0, listeners.length);
      nlisteners[nlisteners.length - 1] = listener;
      listeners = nlisteners;
    }

  }

  public XADataSource getXASource()
  {
    return source;
  }

  protected void debug(String val)
  {
    System.out.println(
        "Thr[" + ThreadState.getCurrentState().toString() +
        "]-OrionCMTDataSource." + val);
  }
}
