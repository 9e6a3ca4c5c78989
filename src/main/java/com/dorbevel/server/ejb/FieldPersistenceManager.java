package com.dorbevel.server.ejb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

/**
 * Stores one cmp-field in columns of its own choosing, instead of the container's mapping. The
 * generated SQL lists the columns in the order getColumns gives them; an implementation may add
 * getPrimitive(ResultSet) returning the field's primitive type, which generated code then prefers.
 */
public interface FieldPersistenceManager
{
  /**
   * The column names, in binding order, each mapped to its SQL type for table creation (or null
   * for the schema's type of serialized values).
   */
  public Map getColumns();

  /**
   * Reads the value from the current row, by column name.
   */
  public Object get(ResultSet set)
    throws SQLException;

  /**
   * Binds the value (null included) to the columns, the first at position.
   */
  public void set(PreparedStatement statement, int position, Object value)
    throws SQLException;
}
