package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.database.Table;
import com.dorbevel.server.ejb.database.TableNameContainer;
import com.dorbevel.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * The ORNameMapper keeps track of the table names in use so that a
 * given name is handed out only once.
 */
public class ORNameMapper
{
  /**
   * Maps the adjusted table name (a String) to its Table. Stays null until getTables or
   * lookupTable first runs.
   */
  private Map tables;

  /**
   * Returns the table map, creating it on first use.
   */
  public final Map getTables()
  {
    if (tables == null)
      tables = new HashMap();
    return tables;
  }

  /**
   * True once the map exists, even if no table has been registered yet.
   */
  public final boolean hasTables()
  {
    return tables != null;
  }

  /**
   * Returns the table registered under the requested name, or null if
   * there is none.
   */
  public Table getTable(TableNameContainer requestedName)
  {
    return (Table) getTables().get(requestedName.getTableName());
  }

  /**
   * Handles a lookup request for a table.
   * 
   * If firm is true, we'll return the table already registered under the
   * requested name, or create it if it hasn't been used before.
   * 
   * If firm is false we'll look for an unused table name that can be
   * used to satisfy the request.  Will find unused names, given names,
   * or given names accompanied by numerals, eg USER, USER2, USER3...
   */
  public Table lookupTable(TableNameContainer requestedName, boolean firm, DatabaseSchema databaseSchema)
  {
    // Make sure we have a name which will work on this schema
    while (databaseSchema != null && !databaseSchema.isValid(requestedName.getTableName()))
      requestedName.setTableName(requestedName.getTableName() + "_");

    // length truncation
    if (databaseSchema != null && databaseSchema.getMaxTableNameLength() > 0 && requestedName.getTableName().length() > databaseSchema.getMaxTableNameLength())
      requestedName.setTableName(StringUtils.getShortName(requestedName.getTableName(), databaseSchema.getMaxTableNameLength()));

    // These replacements run after the schema check and truncation, so the name is not checked
    // again. Example: "a.b/c-d" becomes "a_b_c_d".
    if (requestedName.getTableName().indexOf('.') >= 0)
      requestedName.setTableName(requestedName.getTableName().replace('.', '_'));
    if (requestedName.getTableName().indexOf('/') >= 0)
      requestedName.setTableName(requestedName.getTableName().replace('/', '_'));
    if (requestedName.getTableName().indexOf('-') >= 0)
      requestedName.setTableName(requestedName.getTableName().replace('-', '_'));

    if (tables == null)
      tables = new HashMap();

    Table returnTable = ((Table) tables.get(requestedName.getTableName()));

    // Non-firm requests pick numbered variants until a free name turns up. USER goes to USER2,
    // USER3 and so on up to USER9, then USER10 and USER11. A name already ending in a digit is
    // incremented, so T1 becomes T2.
    while (returnTable != null)
    {
      // A firm request takes the existing table and registers nothing new.
      if (firm)
        return returnTable;

      // else scoot up the numeral
      if (Character.isDigit(requestedName.getTableName().charAt(requestedName.getTableName().length()-1)))
      {
        if (requestedName.getTableName().charAt(requestedName.getTableName().length()-1) == '9')
          requestedName.setTableName(requestedName.getTableName().substring(0, requestedName.getTableName().length()-1) + "10");
        else
          requestedName.setTableName(requestedName.getTableName().substring(0, requestedName.getTableName().length()-1) +   (char)((int)requestedName.getTableName().charAt(requestedName.getTableName().length()-1)+1));
      }
      else
        requestedName.setTableName(requestedName.getTableName() + "2");

      // keep the numbered name within the schema's length limit by shortening the part before the numeral
      int maxLength = databaseSchema == null ? 0 : databaseSchema.getMaxTableNameLength();
      String numberedName = requestedName.getTableName();
      if (maxLength > 0 && numberedName.length() > maxLength)
      {
        int numeralStart = numberedName.length();
        while (numeralStart > 0 && Character.isDigit(numberedName.charAt(numeralStart-1)))
          numeralStart--;
        int keep = Math.max(0, maxLength - (numberedName.length() - numeralStart));
        requestedName.setTableName(numberedName.substring(0, Math.min(keep, numeralStart)) + numberedName.substring(numeralStart));
      }

      returnTable = ((Table) tables.get(requestedName.getTableName()));
    }

    // didn't find it, make one...
    returnTable = new Table(requestedName);

    // Registered under the final name. requestedName is changed in place, so the caller also sees
    // the name actually used.
    tables.put(requestedName.getTableName(), returnTable);

    return returnTable;
  }
}
