package com.dorbevel.server.ejb.database;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.compilation.ClassCompilation;
import com.dorbevel.server.ejb.compilation.CMPObjectCompilation;
import com.dorbevel.server.ejb.compilation.EntityBeanCompilation;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.util.ByteString;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One use of a table: a primary key and the fields stored beside it. It builds the SQL text for
 * them and the generated Java source that binds their values to a PreparedStatement named by the
 * caller. Texts asked for escaped can go into a Java string literal.
 *
 * The fields' columns come first and the key's last, in insert and update alike, so one binding
 * source serves both. The select list holds the columns the bean's getters read, in their order
 * (see EntityBeanCompilation.appendJDBCGetterMethod), or the key's when there are none.
 */
public class TableView
{
  private Table table;
  private ContainerManagedField primaryKey;
  private Set fields;
  private boolean beanTable;
  private EntityBeanCompilation compilation;
  private EJBContainer container;
  private DatabaseSchema schema;

  private List keyColumns;
  private List fieldColumns;
  private List selectColumns;

  /**
   * beanTable is true for the entity's own table: only that gets a primary key constraint, and a
   * select for update when the bean locks pessimistically (locking mode 1).
   */
  public TableView(Table table, ContainerManagedField primaryKey, Collection fields, boolean beanTable, EntityBeanCompilation compilation)
  {
    this.table = table;
    this.primaryKey = primaryKey;
    this.fields = fields instanceof Set ? (Set)fields : new LinkedHashSet(fields);
    this.beanTable = beanTable;
    this.compilation = compilation;
  }

  /**
   * Reads the columns of the key and the fields, and checks that the schema has a column type
   * for each.
   */
  public void setEnvironment(EJBContainer container, DatabaseSchema schema)
    throws InstantiationException
  {
    this.container = container;
    this.schema = schema;
    keyColumns = null;

    try
    {
      initColumns();
    }
    catch(CompilationException e)
    {
      throw new InstantiationException(e.getMessage());
    }

    List all = new ArrayList(keyColumns);
    all.addAll(fieldColumns);

    for(Iterator iterator = all.iterator(); iterator.hasNext(); )
    {
      Column column = (Column)iterator.next();

      if(schema != null && schema.getSQLType(column.type) == null)
        throw new InstantiationException("No column type for " + column.type.getName() + " (column " + column.name + " of " + table.getName() + ") in database-schema " + schema);
    }
  }

  public Table getTable()
  {
    return table;
  }

  public ContainerManagedField getPrimaryKey()
  {
    return primaryKey;
  }

  public Set getFields()
  {
    return fields;
  }

  /**
   * The number of fields with columns in this table, and the key if includeKey.
   */
  public int getFieldCount(boolean includeKey)
    throws CompilationException
  {
    int count = includeKey && !getColumns(primaryKey, false).isEmpty() ? 1 : 0;

    for(Iterator iterator = fields.iterator(); iterator.hasNext(); )
    {
      if(!getColumns((ContainerManagedField)iterator.next(), false).isEmpty())
        count++;
    }

    return count;
  }

  /**
   * The names of all columns: the key's first.
   */
  public List getColumnNames()
    throws CompilationException
  {
    initColumns();
    List names = new ArrayList();

    for(Iterator iterator = keyColumns.iterator(); iterator.hasNext(); )
      names.add(((Column)iterator.next()).name);
    for(Iterator iterator = fieldColumns.iterator(); iterator.hasNext(); )
      names.add(((Column)iterator.next()).name);

    return names;
  }

  public String getCreateStatement()
    throws CompilationException
  {
    initColumns();

    if(schema == null)
      throw new CompilationException("No database-schema for table " + table.getName());

    List definitions = new ArrayList();

    for(Iterator iterator = keyColumns.iterator(); iterator.hasNext(); )
    {
      Column column = (Column)iterator.next();
      definitions.add(new Column(column.name + " " + schema.getSQLType(column.type) + " " + schema.getNotNullConstraint(), null));
    }

    for(Iterator iterator = fieldColumns.iterator(); iterator.hasNext(); )
    {
      Column column = (Column)iterator.next();
      definitions.add(new Column(column.name + " " + schema.getSQLType(column.type), null));
    }

    if(beanTable)
      definitions.add(new Column(schema.getPrimaryKeyConstraint() + " (" + join(keyColumns, ", ", "") + ")", null));

    return "create table " + table.getName() + " (" + join(definitions, ", ", "") + ")";
  }

  public String getPreparedInsertStatement(boolean escaped)
    throws CompilationException
  {
    initColumns();
    List columns = new ArrayList(fieldColumns);
    columns.addAll(keyColumns);

    StringBuffer marks = new StringBuffer();

    for(int i = 0; i < columns.size(); i++)
      marks.append(i == 0 ? "?" : ", ?");

    return escape("insert into " + table.getName() + " (" + join(columns, ", ", "") + ") values (" + marks + ")", escaped);
  }

  /**
   * The select of one row by its key, without locks.
   */
  public String getPreparedSelectStatementOld(boolean escaped)
    throws CompilationException
  {
    initColumns();

    return escape("select " + join(selectColumns.isEmpty() ? keyColumns : selectColumns, ", ", "") + " from " + table.getName() + " where " + join(keyColumns, " and ", " = ?"), escaped);
  }

  /**
   * The select of one row by its key for use inside a transaction: with "for update" when the bean
   * locks pessimistically. With a statement variable the text also closes the
   * getCustomStatement call it is spliced into (see getDefinedColumnTypes).
   */
  public String getPreparedSelectStatement(boolean escaped, String statement)
    throws CompilationException
  {
    StringBuffer buffer = new StringBuffer(getPreparedSelectStatementOld(escaped));

    if(beanTable && compilation != null && compilation.descriptor.getLockingMode() == 1)
      buffer.append(" for update");

    if(statement != null)
      getDefinedColumnTypes(buffer, false, statement, fields);

    return buffer.toString();
  }

  /**
   * Closes the getCustomStatement call whose SQL literal the caller has opened. JDBC has no call to
   * declare result column types before execution, so define and the fields give no further source.
   */
  public void getDefinedColumnTypes(StringBuffer buffer, boolean define, String statement, Set fields)
  {
    buffer.append("\");\n");
  }

  /**
   * The update of every field column by the key. Without field columns a valid statement that
   * changes nothing is given (callers then never execute it).
   */
  public String getPreparedUpdateStatement(boolean escaped)
    throws CompilationException
  {
    initColumns();
    String set;

    if(fieldColumns.isEmpty())
    {
      Column key = (Column)keyColumns.get(0);
      set = key.name + " = " + key.name;
    }
    else
      set = join(fieldColumns, ", ", " = ?");

    return escape("update " + table.getName() + " set " + set + " where " + join(keyColumns, " and ", " = ?"), escaped);
  }

  public String getPreparedDeleteStatement(boolean escaped)
    throws CompilationException
  {
    return getPreparedDeleteStatement(escaped, false);
  }

  /**
   * The delete by key, or with byFields by the field columns and then the key (a row of a
   * collection table).
   */
  public String getPreparedDeleteStatement(boolean escaped, boolean byFields)
    throws CompilationException
  {
    initColumns();
    String where = join(keyColumns, " and ", " = ?");

    if(byFields && !fieldColumns.isEmpty())
      where = join(fieldColumns, " and ", " = ?") + " and " + where;

    return escape("delete from " + table.getName() + " where " + where, escaped);
  }

  /**
   * Appends the source binding value (a Java expression of the given type) to the columns of
   * field in statement, at the positions the iteration gives. Nothing is bound unless bind.
   */
  public void appendPreparedSet(ByteString source, boolean home, String statement, Class type, TableIteration iteration, String value, ContainerManagedField field, String context, boolean bind)
    throws CompilationException
  {
    if(bind)
      appendSet(source, statement, type, iteration, value, field, null, false);
  }

  /**
   * Appends the source binding the fields of the object (objectPrefix + field name) and then the
   * key, for the insert or update statement of this view. The key is read from keyPrefix + field
   * name (for a compound key: + each key property), or is the keyPrefix expression itself when
   * that does not end in '.' or "__". O/R collection fields are written through their wrapper's
   * persist(connection), also when no field is bound.
   *
   * With dirty and position (variable names) the update is the one built at run time for the
   * dirty fields only: a field is bound when its bit in dirty is set, numbered as in
   * CMPObjectCompilation.appendEJBStoreCode, at position++; the key follows only when a field was
   * bound.
   */
  public void appendPreparedUpdateStatementSetSource(EJBContainer container, ByteString source, boolean home, String statement, String objectPrefix, String keyPrefix, String context, boolean bindFields, boolean bindKey, String dirty, String position)
    throws CompilationException
  {
    TableIteration iteration = position == null ? new TableIteration() : null;
    int bit = 1;

    for(Iterator iterator = fields.iterator(); iterator.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField)iterator.next();
      String value = objectPrefix + field.getName();
      boolean guarded = dirty != null && !field.isSynthetic();

      if(dirty != null && field.isSynthetic() && field.getORMapping() == null)
        continue;

      if(guarded)
        source.append("if((" + dirty + " & " + bit + ") != 0)\n{\n");

      if(field.getORMapping() != null)
        appendPersist(source, field, value, context);
      else if(bindFields)
        appendSet(source, statement, field.getType(), iteration, value, field, position, false);

      if(guarded)
      {
        source.append("}\n");
        bit = CMPObjectCompilation.bumpDirtyBit(bit);
      }
    }

    if(!bindFields || !bindKey)
      return;

    if(position != null)
      source.append("if(" + position + " != 1)\n{\n");

    if(!keyPrefix.endsWith(".") && !keyPrefix.endsWith("__"))
      appendSet(source, statement, primaryKey.getType(), iteration, keyPrefix, primaryKey, position, false);
    else if(isStructure(primaryKey))
    {
      for(Iterator iterator = primaryKey.getPropertyFields().iterator(); iterator.hasNext(); )
      {
        ContainerManagedField field = (ContainerManagedField)iterator.next();
        appendSet(source, statement, field.getType(), iteration, keyPrefix + field.getName(), field, position, false);
      }
    }
    else
      appendSet(source, statement, primaryKey.getType(), iteration, keyPrefix + primaryKey.getName(), primaryKey, position, false);

    if(position != null)
      source.append("}\n");
  }

  /**
   * Writes the O/R collection or map field through its generated wrapper. A plain collection set
   * by the bean replaces the stored entries.
   */
  private void appendPersist(ByteString source, ContainerManagedField field, String value, String context)
  {
    String wrapper = field.getORMapping().getWrapperName();
    String variable = "__orValue" + ClassCompilation.getNextID();
    String entries;

    if(Map.class.isAssignableFrom(field.getType()))
      entries = variable + ".putAll((java.util.Map)(Object)" + value + ");\n";
    else if(field.getType().isArray())
      entries = variable + ".addAll(java.util.Arrays.asList(" + value + "));\n";
    else
      entries = variable + ".addAll((java.util.Collection)(Object)" + value + ");\n";

    source.append("if(((Object)" + value + ") instanceof " + wrapper + ")\n" +
                  "((" + wrapper + ")(Object)" + value + ").persist(connection);\n" +
                  "else if(" + value + " != null)\n" +
                  "{\n" +
                  wrapper + " " + variable + " = new " + wrapper + "(" + context + ");\n" +
                  variable + ".clear();\n" +
                  entries +
                  variable + ".persist(connection);\n" +
                  "}\n");
  }

  private void appendSet(ByteString source, String statement, Class type, TableIteration iteration, String value, ContainerManagedField field, String position, boolean zeroAsNull)
    throws CompilationException
  {
    try
    {
      if(type == javax.ejb.EntityContext.class)
        return;

      if(field.getPersistenceManager() != null)
      {
        appendManagerSet(source, statement, iteration, "(Object)(" + value + ")", field, position);
        return;
      }

      switch(field.getPersistenceType())
      {
        case 1:
          appendValue(source, statement, type, getPosition(iteration, field.getDatabaseName(), position), "(" + value + ")");
          break;

        case 2:
        case 3:
          source.append("if((" + value + ") == null)\n{\n");
          appendNull(source, statement, type, iteration, field, position, zeroAsNull);
          source.append("}\nelse\n{\n");

          for(Iterator iterator = field.getPropertyFields().iterator(); iterator.hasNext(); )
          {
            ContainerManagedField property = (ContainerManagedField)iterator.next();
            String access = field.getPersistenceType() == 2 ?
              property.getPropertyDescriptor().getReadMethod().getName() + "()" :
              property.getFieldDescriptor().getName();

            appendSet(source, statement, property.getType(), iteration, "(" + value + ")." + access, property, position, zeroAsNull);
          }

          source.append("}\n");
          break;

        case 4:
          {
            ContainerManagedField reference = field.getEJBReferenceField();
            boolean local = javax.ejb.EJBLocalObject.class.isAssignableFrom(field.getType());
            String variable = "__referenceKey" + ClassCompilation.getNextID();
            String key = "((javax.ejb." + (local ? "EJBLocalObject" : "EJBObject") + ")(Object)(" + value + ")).getPrimaryKey()";

            source.append("if((" + value + ") == null)\n{\n");
            appendNull(source, statement, reference.getType(), iteration, reference, position, treatZeroAsNull());
            source.append("}\nelse\n{\n");
            source.append(reference.getType().getCanonicalName() + " " + variable + ";\n");

            if(local)
              source.append(variable + " = " + convert(key, reference.getType()) + ";\n");
            else
              source.append("try\n{\n" +
                            variable + " = " + convert(key, reference.getType()) + ";\n" +
                            "}\n" +
                            "catch(java.rmi.RemoteException " + variable + "Exception)\n" +
                            "{\n" +
                            "throw new javax.ejb.EJBException(" + variable + "Exception);\n" +
                            "}\n");

            appendSet(source, statement, reference.getType(), iteration, variable, reference, position, zeroAsNull);
            source.append("}\n");
          }
          break;

        default:
          break;
      }
    }
    catch(CompilationException e)
    {
      throw e;
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new CompilationException("Field " + field.getName() + " of table " + table.getName() + ": " + e.getMessage());
    }
  }

  /**
   * Binds SQL null (or 0 for primitive keys when the container treats zero as null) to every
   * column of field.
   */
  private void appendNull(ByteString source, String statement, Class type, TableIteration iteration, ContainerManagedField field, String position, boolean zeroAsNull)
    throws Exception
  {
    if(type == javax.ejb.EntityContext.class)
      return;

    if(field.getPersistenceManager() != null)
    {
      appendManagerSet(source, statement, iteration, "null", field, position);
      return;
    }

    switch(field.getPersistenceType())
    {
      case 1:
        {
          String at = getPosition(iteration, field.getDatabaseName(), position);

          if(zeroAsNull && type.isPrimitive())
            appendValue(source, statement, type, at, type == boolean.class ? "false" : "(" + type.getName() + ")0");
          else
            source.append(statement + ".setNull(" + at + ", java.sql.Types." + getSQLTypeName(type) + ");\n");
        }
        break;

      case 2:
      case 3:
        for(Iterator iterator = field.getPropertyFields().iterator(); iterator.hasNext(); )
        {
          ContainerManagedField property = (ContainerManagedField)iterator.next();
          appendNull(source, statement, property.getType(), iteration, property, position, zeroAsNull);
        }
        break;

      case 4:
        appendNull(source, statement, field.getEJBReferenceField().getType(), iteration, field.getEJBReferenceField(), position, zeroAsNull);
        break;

      default:
        break;
    }
  }

  /**
   * A field persistence manager stores its value in its own columns through
   * set(PreparedStatement, int firstPosition, Object value).
   */
  private void appendManagerSet(ByteString source, String statement, TableIteration iteration, String value, ContainerManagedField field, String position)
  {
    Map columns = field.getPersistenceManager().getColumns();

    if(columns == null || columns.isEmpty())
      return;

    String manager = compilation.home.getName() + "." + compilation.getFieldPersistenceManagerReference(field.getCompoundName());

    if(position != null)
    {
      source.append(manager + ".set(" + statement + ", " + position + ", " + value + ");\n");
      source.append(position + " += " + columns.size() + ";\n");
      return;
    }

    Iterator iterator = columns.keySet().iterator();
    int first = iteration.getNextPos((String)iterator.next(), 1);

    while(iterator.hasNext())
      iteration.getNextPos((String)iterator.next(), 1);

    source.append(manager + ".set(" + statement + ", " + first + ", " + value + ");\n");
  }

  private static String getPosition(TableIteration iteration, String column, String position)
  {
    return position != null ? position + "++" : String.valueOf(iteration.getNextPos(column, 1));
  }

  /**
   * The JDBC call for one value of the type; the counterpart of
   * EntityBeanCompilation.appendJDBCGetterMethodCore.
   */
  private static void appendValue(ByteString source, String statement, Class type, String position, String value)
  {
    String call;
    String name = type.getName();

    if(type == int.class)
      call = "setInt(" + position + ", " + value;
    else if(type == short.class)
      call = "setShort(" + position + ", " + value;
    else if(type == long.class)
      call = "setLong(" + position + ", " + value;
    else if(type == float.class)
      call = "setFloat(" + position + ", " + value;
    else if(type == double.class)
      call = "setDouble(" + position + ", " + value;
    else if(type == byte.class)
      call = "setByte(" + position + ", " + value;
    else if(type == boolean.class)
      call = "setBoolean(" + position + ", " + value;
    else if(type == char.class)
    {
      source.append("com.dorbevel.server.ejb.EJBUtils.setChar(" + statement + ", " + position + ", " + value + ");\n");
      return;
    }
    else if(type == String.class)
      call = "setString(" + position + ", " + value;
    else if(type == java.util.Date.class)
      call = "setTimestamp(" + position + ", " + value + " == null ? null : new java.sql.Timestamp(" + value + ".getTime())";
    else if(type == Character.class || type == java.util.Locale.class || type == java.math.BigInteger.class || name.equals("javax.mail.internet.InternetAddress"))
      call = "setString(" + position + ", " + value + " == null ? null : " + value + ".toString()";
    else if(type == java.sql.Date.class)
      call = "setDate(" + position + ", " + value;
    else if(type == java.sql.Timestamp.class)
      call = "setTimestamp(" + position + ", " + value;
    else if(type == java.sql.Time.class)
      call = "setTime(" + position + ", " + value;
    else if(type == java.math.BigDecimal.class)
      call = "setBigDecimal(" + position + ", " + value;
    else if(type == java.sql.Blob.class)
      call = "setBlob(" + position + ", " + value;
    else if(type == java.sql.Clob.class)
      call = "setClob(" + position + ", " + value;
    else if(type == Integer.class || type == Short.class || type == Long.class || type == Float.class || type == Double.class || type == Byte.class || type == Boolean.class)
      call = "setObject(" + position + ", " + value + ", java.sql.Types." + getSQLTypeName(type);
    else if(type == byte[].class)
      call = "setBytes(" + position + ", " + value;
    else if(type == char[].class)
      call = "setString(" + position + ", " + value + " == null ? null : new String(" + value + ")";
    else
    {
      source.append("com.dorbevel.server.ejb.EntityEJBObject.storeObject(" + statement + ", " + position + ", " + value + ");\n");
      return;
    }

    source.append(statement + "." + call + ");\n");
  }

  /**
   * The java.sql.Types constant for values of the type.
   */
  private static String getSQLTypeName(Class type)
  {
    if(type == int.class || type == Integer.class)
      return "INTEGER";
    if(type == short.class || type == Short.class)
      return "SMALLINT";
    if(type == long.class || type == Long.class)
      return "BIGINT";
    if(type == float.class || type == Float.class)
      return "REAL";
    if(type == double.class || type == Double.class)
      return "DOUBLE";
    if(type == byte.class || type == Byte.class)
      return "TINYINT";
    if(type == boolean.class || type == Boolean.class)
      return "BOOLEAN";
    if(type == char.class || type == Character.class)
      return "CHAR";
    if(type == String.class || type == char[].class || type == java.util.Locale.class || type == java.math.BigInteger.class || type.getName().equals("javax.mail.internet.InternetAddress"))
      return "VARCHAR";
    if(type == java.util.Date.class || type == java.sql.Timestamp.class)
      return "TIMESTAMP";
    if(type == java.sql.Date.class)
      return "DATE";
    if(type == java.sql.Time.class)
      return "TIME";
    if(type == java.math.BigDecimal.class)
      return "NUMERIC";
    if(type == java.sql.Blob.class)
      return "BLOB";
    if(type == java.sql.Clob.class)
      return "CLOB";

    return "VARBINARY";
  }

  /**
   * Source turning an Object expression into a value of the type.
   */
  private static String convert(String expression, Class type)
  {
    if(type == boolean.class)
      return "((Boolean)" + expression + ").booleanValue()";
    if(type == char.class)
      return "((Character)" + expression + ").charValue()";
    if(type.isPrimitive())
      return "((Number)" + expression + ")." + type.getName() + "Value()";

    return "(" + type.getCanonicalName() + ")" + expression;
  }

  private boolean treatZeroAsNull()
  {
    return container != null && container.getConfig() != null && container.getConfig().getTreatZeroAsNull();
  }

  private static boolean isStructure(ContainerManagedField field)
    throws CompilationException
  {
    try
    {
      return (field.getPersistenceType() == 2 || field.getPersistenceType() == 3) && !field.getPropertyFields().isEmpty();
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new CompilationException("Field " + field.getName() + ": " + e.getMessage());
    }
  }

  private void initColumns()
    throws CompilationException
  {
    if(keyColumns != null)
      return;

    keyColumns = getColumns(primaryKey, false);
    selectColumns = new ArrayList();
    fieldColumns = new ArrayList();
    Set names = new HashSet();

    for(Iterator iterator = keyColumns.iterator(); iterator.hasNext(); )
      names.add(((Column)iterator.next()).name.toLowerCase());

    Set selected = new HashSet();

    for(Iterator iterator = fields.iterator(); iterator.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField)iterator.next();

      addNew(getColumns(field, false), fieldColumns, names);
      addNew(getColumns(field, true), selectColumns, selected);
    }

    if(keyColumns.isEmpty())
      throw new CompilationException("The primary key of table " + table.getName() + " has no database columns");
  }

  private static void addNew(List columns, List to, Set names)
  {
    for(Iterator iterator = columns.iterator(); iterator.hasNext(); )
    {
      Column column = (Column)iterator.next();

      if(names.add(column.name.toLowerCase()))
        to.add(column);
    }
  }

  /**
   * The columns of the field, as the getters read them when forSelect (no synthetic reference
   * fields), else as they are stored.
   */
  private List getColumns(ContainerManagedField field, boolean forSelect)
    throws CompilationException
  {
    List columns = new ArrayList();

    try
    {
      addColumns(field, field.getType(), columns, forSelect);
    }
    catch(CompilationException e)
    {
      throw e;
    }
    catch(RuntimeException e)
    {
      throw e;
    }
    catch(Exception e)
    {
      throw new CompilationException("Field " + field.getName() + " of table " + table.getName() + ": " + e.getMessage());
    }

    return columns;
  }

  private void addColumns(ContainerManagedField field, Class type, List columns, boolean forSelect)
    throws Exception
  {
    if(type == javax.ejb.EntityContext.class)
      return;

    if(field.getPersistenceManager() != null)
    {
      Map managed = field.getPersistenceManager().getColumns();

      for(Iterator iterator = managed == null ? null : managed.keySet().iterator(); iterator != null && iterator.hasNext(); )
        columns.add(new Column((String)iterator.next(), Object.class));

      return;
    }

    switch(field.getPersistenceType())
    {
      case 1:
        columns.add(new Column(field.getDatabaseName(), type));
        break;

      case 2:
      case 3:
        for(Iterator iterator = field.getPropertyFields().iterator(); iterator.hasNext(); )
        {
          ContainerManagedField property = (ContainerManagedField)iterator.next();
          addColumns(property, property.getType(), columns, forSelect);
        }
        break;

      case 4:
        if(!forSelect || !field.isSynthetic())
          addColumns(field.getEJBReferenceField(), field.getEJBReferenceField().getType(), columns, forSelect);
        break;

      default:
        break;
    }
  }

  private static String join(List columns, String separator, String suffix)
  {
    StringBuffer buffer = new StringBuffer();

    for(int i = 0; i < columns.size(); i++)
    {
      if(i > 0)
        buffer.append(separator);
      buffer.append(((Column)columns.get(i)).name).append(suffix);
    }

    return buffer.toString();
  }

  private static String escape(String text, boolean escaped)
  {
    return escaped ? text.replace("\\", "\\\\").replace("\"", "\\\"") : text;
  }

  private static class Column
  {
    String name;
    Class type;

    Column(String name, Class type)
    {
      this.name = name;
      this.type = type;
    }
  }

  public String toString()
  {
    return table.getName();
  }
}
