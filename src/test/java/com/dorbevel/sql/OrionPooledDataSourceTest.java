package com.dorbevel.sql;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.Test;

public class OrionPooledDataSourceTest
{
  private OrionPooledDataSource createPool() throws Exception
  {
    DriverManagerDataSource physical = new DriverManagerDataSource( "jdbc:h2:mem:pool" );
    physical.setLogin( "sa", "" );
    OrionPooledDataSource pool = new OrionPooledDataSource( physical );
    pool.setMaxConnections( 1 );
    pool.setWaitTimeout( 300 );
    pool.setMaxConnectionAttempts( 1 );
    return pool;
  }

  private static int session( Connection connection ) throws SQLException
  {
    ResultSet rs = connection.createStatement().executeQuery( "SELECT SESSION_ID()" );
    rs.next();
    return rs.getInt( 1 );
  }

  /** Closes the connection a tenth of a second from now, on another thread. */
  private static void closeLater( final Connection connection )
  {
    new Thread()
    {
      public void run()
      {
        try
        {
          Thread.sleep( 100 );
          connection.close();
        }
        catch ( Exception e )
        {
        }
      }
    }.start();
  }

  @Test
  public void connectionIsReusedAndMaxConnectionsMakesCallersWait() throws Exception
  {
    final OrionPooledDataSource pool = createPool();

    Connection first = pool.getConnection();
    int physical = session( first );
    first.close();
    assertTrue( first.isClosed() );
    assertEquals( 1, pool.getCachedConnections() );

    final Connection second = pool.getConnection();
    assertEquals( physical, session( second ) );
    assertEquals( 1, pool.getUsedConnections() );

    // The pool is full: the next caller times out after wait-timeout.
    long start = System.currentTimeMillis();
    try
    {
      pool.getConnection();
      fail( "max-connections was exceeded" );
    }
    catch ( SQLException e )
    {
      assertTrue( System.currentTimeMillis() - start >= 250 );
    }

    // A waiting caller gets the connection as soon as it is closed.
    closeLater( second );
    Connection third = pool.getConnection();
    assertEquals( physical, session( third ) );
    third.close();
  }

  /** A caller of a per-user pool at max-connections, waiting without a deadline, gets the connection closed in the shared pool or in its own. */
  @Test( timeout = 10000 )
  public void perUserCallerGetsAReleasedConnection() throws Exception
  {
    OrionPooledDataSource pool = createPool();
    pool.setWaitTimeout( -1 );
    closeLater( pool.getConnection() );
    closeLater( pool.getConnection( "sa", "" ) );
    pool.getConnection( "sa", "" ).close();
  }

  /** A top-up to min-connections that fails part way hands back the connections it opened. */
  @Test
  public void failedTopUpReleasesItsConnections() throws Exception
  {
    // Each new connection creates the table, so the second one fails while the first is open.
    DriverManagerDataSource physical = new DriverManagerDataSource( "jdbc:h2:mem:topup;INIT=CREATE TABLE once (id INT)" );
    physical.setLogin( "sa", "" );
    OrionPooledDataSource pool = new OrionPooledDataSource( physical );
    pool.setMinConnections( 3 );
    pool.setMaxConnectionAttempts( 1 );
    try
    {
      pool.getConnection();
      fail( "the second connection was opened" );
    }
    catch ( SQLException e )
    {
    }
    assertEquals( 0, pool.getUsedConnections() );
  }

  /** The top-up to min-connections counts the idle connections it takes from the cache. */
  @Test
  public void topUpReachesMinConnections() throws Exception
  {
    OrionPooledDataSource pool = createPool();
    pool.setMaxConnections( 0 );
    Connection first = pool.getConnection();
    pool.getConnection().close();
    first.close();
    pool.setMinConnections( 5 );
    pool.getConnection().close();
    assertEquals( 5, pool.getOpenConnections() );
  }
}
