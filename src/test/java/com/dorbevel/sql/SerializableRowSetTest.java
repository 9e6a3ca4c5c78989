/*
 * Copies a query result into SerializableRowSet while the connection is open, closes the
 * connection, round-trips the row set through Java serialization and checks that metadata, values
 * and SQL NULL survive.
 */
package com.dorbevel.sql;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.sql.RowSet;

import org.junit.Test;

public class SerializableRowSetTest
{
  @Test
  public void holdsAQueryResultByValue() throws Exception
  {
    RowSet rowSet;
    Connection connection = DriverManager.getConnection( "jdbc:h2:mem:rowset" );
    try
    {
      Statement statement = connection.createStatement();
      statement.execute( "CREATE TABLE item (id INT, name VARCHAR(20))" );
      statement.execute( "INSERT INTO item VALUES (1, 'one'), (2, NULL)" );
      // The row set is built before the finally block closes the connection, so it must hold the
      // rows itself.
      rowSet = new SerializableRowSet( statement.executeQuery( "SELECT id, name FROM item ORDER BY id" ) );
    }
    finally
    {
      connection.close();
    }

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    new ObjectOutputStream( bytes ).writeObject( rowSet );
    rowSet = (RowSet) new ObjectInputStream( new ByteArrayInputStream( bytes.toByteArray() ) ).readObject();

    assertEquals( 2, rowSet.getMetaData().getColumnCount() );
    // H2 reports unquoted identifiers in upper case, hence NAME, ITEM and ID.
    assertEquals( "NAME", rowSet.getMetaData().getColumnName( 2 ) );
    assertEquals( "ITEM", rowSet.getMetaData().getTableName( 2 ) );
    assertEquals( "INTEGER", rowSet.getMetaData().getColumnTypeName( 1 ) );
    assertTrue( rowSet.next() );
    assertEquals( 1, rowSet.getInt( "ID" ) );
    assertEquals( "one", rowSet.getString( 2 ) );
    assertTrue( rowSet.next() );
    // The second row's name is NULL, so getString returns null and wasNull is true.
    assertNull( rowSet.getString( "NAME" ) );
    assertTrue( rowSet.wasNull() );
    assertFalse( rowSet.next() );
  }
}
