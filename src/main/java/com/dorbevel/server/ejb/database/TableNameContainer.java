package com.dorbevel.server.ejb.database;

/**
 * Something that asks for a table by name, e.g. an entity or an O/R mapping. The name mapper
 * changes the name in place when the requested one is reserved, too long or already taken.
 */
public interface TableNameContainer
{
  public String getTableName();

  public void setTableName(String name);
}
