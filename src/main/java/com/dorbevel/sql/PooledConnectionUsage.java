package com.dorbevel.sql;

import java.sql.SQLException;

import javax.sql.ConnectionEvent;
import javax.sql.ConnectionEventListener;
import javax.sql.PooledConnection;

/**
 * Ties one physical pooled connection to the data source and listens for its events, so a close
 * returns it to the pool and an error removes it.
 */
public class PooledConnectionUsage
	implements ConnectionEventListener
{
  private OrionPooledDataSource pooledDataSource;
  public PooledConnection connection;

  public PooledConnectionUsage(OrionPooledDataSource pooledDataSource)
  {
    this.pooledDataSource = pooledDataSource;
  }

  public PooledConnection getPooledConnection() throws SQLException
  {
    // The physical connection is fetched on the first call only; later calls return the same
    // connection.
    if (connection == null)
    {
      try
      {
        connection = pooledDataSource.getPooledConnection();

        if (pooledDataSource.logWriter != null)
        {
          pooledDataSource.logWriter.println("Created new physical connection: " + connection);
        }
        else
        {
	        if (DriverManagerDataSource.DEBUG)
          {
            System.out.println("Created new physical connection: " + connection);
          }
        }
      }
      finally
      {
		    // If fetching threw, this usage is taken off the data source's used list before the
		    // exception propagates, so it is not counted as lent out.
		    if (connection == null)
        {
		      // Changes to the used list are made while holding the data source's monitor, as in
		      // connectionClosed.
		      synchronized (pooledDataSource)
          {
		        pooledDataSource.removeUsedConnection(this, false);
          }
        }
      }

      connection.addConnectionEventListener(this);
    }

    return(connection);
  }

	public void connectionClosed(ConnectionEvent event)
  {
	  synchronized (pooledDataSource)
    {
	    pooledDataSource.removeUsedConnection(this, true);
    }

    if (pooledDataSource.logWriter != null)
    {
      pooledDataSource.logWriter.println(pooledDataSource.source + ": Releasing connection " + event.getSource() + " to pool (Pool size: " + pooledDataSource.getCachedConnectionsNonSynced() + ")");
    }
    else
    {
	    if (DriverManagerDataSource.DEBUG)
      {
        System.out.println(pooledDataSource.source + ": Releasing connection " + event.getSource() + " to pool (Pool size: " + pooledDataSource.getCachedConnectionsNonSynced() + ")");
      }
    }
  }

  public void connectionErrorOccurred(ConnectionEvent e)
  {
    if (pooledDataSource.logWriter != null)
    {
      pooledDataSource.logWriter.println("Error in connection:");
      if (e != null && e.getSQLException() != null)
        e.getSQLException().printStackTrace(pooledDataSource.logWriter);
    }
    else
    {
      if (DriverManagerDataSource.DEBUG && e != null && e.getSQLException() != null)
	      e.getSQLException().printStackTrace();
    }

    // Stop listening before handing this usage to the data source, so this connection sends it no
    // further events.
    connection.removeConnectionEventListener(this);
    pooledDataSource.removeOnError(this);
  }
}
