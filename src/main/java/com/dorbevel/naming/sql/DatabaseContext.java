/*
 * Keeps a JDBC connection together with the DatabaseMetaData fetched from it at construction;
 * lookup returns null for every key.
 */
package com.dorbevel.naming.sql;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

public class DatabaseContext
{
   protected Connection connection;
   protected DatabaseMetaData metaData;

// Constructors------------------------------------------------------------------------------------

   public DatabaseContext(Connection connection)
      throws SQLException
   {
      this.connection = connection;
      // A SQLException from getMetaData fails construction.
      this.metaData = connection.getMetaData();
   }

// Operations--------------------------------------------------------------------------------------

   public Object lookup(String key)
   {
      return null;
   }
}
