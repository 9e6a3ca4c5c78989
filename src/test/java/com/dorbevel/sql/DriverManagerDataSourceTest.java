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
    assertTrue( connection.isClosed() );
  }
}
