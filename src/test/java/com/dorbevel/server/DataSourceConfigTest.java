/*
 * Writes a data-sources file with one entry and reads it back with DataSourceConfig, checking that
 * the sources it creates are keyed by location: an XA source at the xa-location and a pool that
 * keeps its limits.
 */
package com.dorbevel.server;

import static org.junit.Assert.*;

import com.dorbevel.sql.DriverManagerXADataSource;
import com.dorbevel.sql.OrionPooledDataSource;

import java.io.File;
import java.io.FileWriter;
import java.sql.Connection;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class DataSourceConfigTest
{
  @Test
  public void entryOfTheDataSourcesFileGivesWorkingSources() throws Exception
  {
    File file = File.createTempFile( "data-sources", ".xml" );
    file.deleteOnExit();
    FileWriter out = new FileWriter( file );
    // max-connections 1 with wait-timeout 0 means the pool hands out one connection and refuses a
    // second at once instead of waiting.
    out.write( "<data-sources>\n"
      + "  <data-source class=\"com.dorbevel.sql.OrionPooledDataSource\" name=\"test\" location=\"jdbc/Test\"\n"
      + "    xa-location=\"jdbc/xa/Test\" connection-driver=\"org.h2.Driver\" url=\"jdbc:h2:mem:config\"\n"
      + "    username=\"sa\" password=\"\" max-connections=\"1\" wait-timeout=\"0\" max-connect-attempts=\"1\"/>\n"
      + "</data-sources>\n" );
    out.close();

    List configs = DataSourceConfig.read( file.toURI().toURL() );
    assertEquals( 1, configs.size() );
    DataSourceConfig config = (DataSourceConfig) configs.get( 0 );
    assertEquals( "jdbc/Test", config.getLocation() );

    Map sources = config.createDataSources( getClass().getClassLoader() );
    assertTrue( sources.get( "jdbc/xa/Test" ) instanceof DriverManagerXADataSource );
    OrionPooledDataSource pool = (OrionPooledDataSource) sources.get( "jdbc/Test" );
    Connection connection = pool.getConnection();
    assertTrue( connection.createStatement().execute( "SELECT 1" ) );
    try
    {
      // The first connection is still open here, so this request must throw SQLException; the
      // empty catch is the passing path.
      pool.getConnection();
      fail( "max-connections 1 with wait-timeout 0 gave a second connection" );
    }
    catch ( java.sql.SQLException e )
    {
    }
    // It is closed only after the refused request, so the pool stayed full throughout.
    connection.close();
  }
}
