package com.dorbevel.server.ejb.database;

/**
 * A database table as handed out once by the name mapper; several TableViews may share it.
 */
public class Table
{
  private String name;

  public Table(TableNameContainer container)
  {
    this.name = container.getTableName();
  }

  public String getName()
  {
    return name;
  }

  public String toString()
  {
    return name;
  }
}
