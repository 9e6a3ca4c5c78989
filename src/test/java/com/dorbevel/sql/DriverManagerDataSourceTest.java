/*
 * Exercises DriverManagerDataSource against in-memory H2 databases: a query over a plain
 * connection, rollback on a connection from DriverManagerXADataSource, the default auto-commit
 * setting on each way of connecting, and connecting through a Driver without credentials.
 */
package com.dorbevel.sql;

import static org.junit.Assert.*;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.Test;

public class DriverManagerDataSourceTest
{
  @Test
  public void plainConnectionRunsAQuery() throws Exception
  {
    DriverManagerDataSource source = new DriverManagerDataSource();
    source.setURL( "jdbc:h2:mem:plain" );
    source.setLogin( "sa", "" );
    // The driver class is loaded by name through the given class loader.
    source.instantiateDataSourceDriver( "org.h2.Driver", getClass().getClassLoader() );

    Connection connection = source.getConnection();
    try
    {
      ResultSet rs = connection.createStatement().executeQuery( "SELECT 6 * 7" );
      assertTrue( rs.next() );
      assertEquals( 42, rs.getInt( 1 ) );
    }
    finally
    {
      connection.close();
    }
    // Closing the returned connection must close it, which is checked after the finally block.
    assertTrue( connection.isClosed() );
  }

  /** A connection of the emulated XA source, switched to auto-commit off after a statement, rolls back. */
  @Test
  public void xaConnectionRollsBackAfterAutoCommitIsTurnedOff() throws Exception
  {
    // DB_CLOSE_DELAY=-1 keeps the database in memory between connections.
    DriverManagerDataSource physical = new DriverManagerDataSource( "jdbc:h2:mem:xa;DB_CLOSE_DELAY=-1" );
    physical.setLogin( "sa", "" );
    Connection connection = new DriverManagerXADataSource( physical ).getXAConnection().getConnection();
    // The table is created while auto-commit is still on, so only the insert is rolled back and
    // the count reads 0.
    connection.createStatement().execute( "CREATE TABLE xa_test (id INT)" );
    connection.setAutoCommit( false );
    connection.createStatement().execute( "INSERT INTO xa_test VALUES (1)" );
    connection.rollback();
    ResultSet rs = connection.createStatement().executeQuery( "SELECT COUNT(*) FROM xa_test" );
    assertTrue( rs.next() );
    assertEquals( 0, rs.getInt( 1 ) );
    connection.close();
  }

  /**
   * Closes the connection after checking, so each call leaves no connection open.
   */
  private static void assertAutoCommitOff( Connection connection ) throws Exception
  {
    assertFalse( connection.getAutoCommit() );
    connection.close();
  }

  /** With the default auto-commit off, getConnection() turns it off by URL, by login and through a Driver. */
  @Test
  public void defaultAutoCommitOffReachesEveryConnection() throws Exception
  {
    // Each getConnection below takes another path: the URL alone, then with a login, then through
    // the Driver.
    DriverManagerDataSource source = new DriverManagerDataSource( "jdbc:h2:mem:autocommit" );
    source.setDefaultAutoCommit( false );
    assertAutoCommitOff( source.getConnection() );
    source.setLogin( "sa", "" );
    assertAutoCommitOff( source.getConnection() );
    source.setDriver( new org.h2.Driver() );
    assertAutoCommitOff( source.getConnection() );
  }

  /** A source with a Driver set connects without credentials, leaving them to the driver. */
  @Test
  public void driverConnectsWithoutCredentials() throws Exception
  {
    DriverManagerDataSource source = new DriverManagerDataSource( "jdbc:h2:mem:nologin" );
    source.setDriver( new org.h2.Driver() );
    source.getConnection( null, null ).close();
  }
}
