/*
 * Builds the body of an ejbSelect method from its EJB-QL query. compile only runs checkThrows for
 * FinderException and requires a persistence manager as the declaring class; the query, the table
 * and the source are resolved on the first getSource call, which runs generate once. The generated
 * method runs the query on the transaction's connection, or on a connection of its own outside a
 * transaction, and binds each query parameter from the method's arguments. It collects each row
 * into a HashSet or an ArrayList and returns the collection or its only element.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.server.ejb.database.TableView;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;
import com.sun.ejb.ejbql.QueryParam;
import com.sun.ejb.sqlgen.SQLGenerator;
import com.sun.enterprise.deployment.EjbCMPEntityDescriptor;
import com.sun.enterprise.deployment.QueryDescriptor;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

/**
 * Implements an abstract ejbSelect method of a CMP 2.x bean in its persistence manager, from the
 * method's EJB-QL query: the selected entities (as wrappers of the bean's view) or cmp-field
 * values, as a Collection, a Set, or a single value (ObjectNotFoundException when there is none,
 * FinderException when there are several).
 *
 * The method is seen while the persistence manager is constructed, before the bean's table is
 * known, so the source is generated when it is first asked for.
 */
public class SelectMethodCompilation extends MethodCompilation
{
  /**
   * Supplies the EJB-QL query, the primary key and the key fields read back for selected entities.
   */
  protected EntityBeanDescriptor descriptor;
  /**
   * Set before generate runs, so later calls return the same source and a failed generation is not
   * run again.
   */
  private boolean generated;

  public SelectMethodCompilation(CMPObjectCompilation declaringClass, EntityBeanDescriptor descriptor, Method method)
  {
    super(declaringClass, method);

    this.descriptor = descriptor;
  }

  public void compile()
    throws CompilationException
  {
    checkThrows(javax.ejb.FinderException.class);

    if(!(declaringClass instanceof PersistenceManagerCompilation))
      throw new CompilationException("Select method " + method + " outside an entity bean");
  }

  public ByteString getSource()
  {
    if(!generated)
    {
      generated = true;

      try
      {
        generate();
      }
      catch(CompilationException e)
      {
        // Both failure kinds leave as IllegalStateException, since getSource declares no checked
        // exception.
        throw new IllegalStateException(e.getMessage());
      }
      catch(RuntimeException e)
      {
        throw new IllegalStateException("Error compiling " + method + ": " + e.getMessage());
      }
    }

    return source;
  }

  private void generate()
    throws CompilationException
  {
    EntityBeanCompilation bean = ((PersistenceManagerCompilation)declaringClass).compilation;
    TableView table = ((PersistenceManagerCompilation)declaringClass).table;
    // The query is looked up by the method itself; a method without one stops compilation.
    QueryDescriptor query = ((EjbCMPEntityDescriptor)descriptor.getEjbqlDescriptor()).getPersistenceDescriptor().getQueryFor(method);

    if(query == null)
      throw new CompilationException("No EJB-QL query for " + method);

    Class type = method.getReturnType();
    // Set selects a HashSet; any return type other than Set or Collection is a single value.
    boolean set = type == java.util.Set.class;
    boolean single = !set && type != java.util.Collection.class;
    // When the query selects entities, sql comes from spliceSelectList with the primary key's
    // column names, and appendReadWrapper later reads each row as a key.
    boolean objects = SQLGenerator.isQueryWithObjectToken(query.getSQLAsPrintableString());
    String sql;

    if(objects)
    {
      StringBuffer keyColumns = new StringBuffer();
      descriptor.getPrimaryKey().appendFieldNames(keyColumns, new TableIteration(), 0, false);
      sql = SQLGenerator.spliceSelectList(query.getSQLAsPrintableString(), keyColumns.toString());
    }
    else
      sql = query.getSQLAsPrintableString().replace("\\", "\\\\").replace("\"", "\\\"");

    appendMethodWrapperStart(false);
    source.append("\n{\n" +
                  "com.dorbevel.server.ApplicationServerTransaction transaction = com.dorbevel.server.ThreadState.getCurrentState().transaction;\n" +
                  "EntityEJBHome home = (EntityEJBHome)(this.__context.localHome != null ? this.__context.localHome : this.__context.remoteHome);\n" +
                  "java.util.Collection collection = new java.util." + (set ? "HashSet" : "ArrayList") + "();\n" +
                  "DataSourceConnection connection = null;\n" +
                  "try\n{\n" +
                  "connection = transaction == null ? home.dataSourceContainer.getConnection() : transaction.getConnection(home.dataSourceContainer);\n" +
                  "PreparedStatement statement = connection.getCustomStatement(\"");
    source.append(sql, true);
    source.append("\");\n");

    List params = query.getEjbQlRuntimeInfo().getQueryParams();
    TableIteration iteration = new TableIteration();

    for(int i = 0; i < params.size(); i++)
    {
      // Query parameters count from 1, so ?2 binds argument1; an index outside the method's
      // arguments stops compilation.
      int number = ((QueryParam)params.get(i)).getParamIndex() - 1;

      if(number < 0 || number >= args.length)
        throw new CompilationException("Illegal ?" + (number + 1) + " in the EJB-QL query of " + method);

      // A field named after the loop position and initialized with the argument's type lets the
      // table write the setter for that argument.
      ContainerManagedField field = new ContainerManagedField(null, descriptor, String.valueOf(i));

      try
      {
        field.init(bean.getContainer(), bean.getSchema(), null, args[number]);
      }
      catch(InstantiationException e)
      {
        throw new CompilationException(e.getMessage());
      }

      // All parameters share one iteration, in the order the query lists them.
      table.appendPreparedSet(source, false, "statement", args[number], iteration, "argument" + number, field, "this.__context", true);
    }

    source.append("ResultSet set = statement.executeQuery();\n" +
                  "try\n{\n" +
                  "while(set.next())\n{\n");

    if(objects)
      appendReadWrapper(bean);
    else if(single && isReadable(type))
    {
      source.append(ClassUtils.getSourceNotation(type, 0) + " read = ");
      EntityBeanCompilation.appendJDBCGetterMethodCore(bean.local, source, false, "set", null, "1", type);
      source.append(";\nObject value = " + ClassUtils.getConvertSource("read", type, ClassUtils.getWrapperType(type)) + ";\n");
    }
    else
      source.append("Object value = set.getObject(1);\n");

    source.append("collection.add(value);\n" +
                  "}\n" +
                  "}\n" +
                  "finally\n{\n" +
                  "set.close();\n" +
                  "}\n" +
                  "}\n" +
                  "catch(SQLException e)\n{\n" +
                  "if(transaction == null && connection != null)\n{\nconnection.close(true);\nconnection = null;\n}\n" +
                  "throw new EJBException(\"Database error: \" + e.getMessage(), e);\n" +
                  "}\n" +
                  "catch(java.rmi.RemoteException e)\n{\n" +
                  "throw new EJBException(e);\n" +
                  "}\n" +
                  "finally\n{\n" +
                  "if(transaction == null && connection != null) connection.release();\n" +
                  "}\n");

    // A single result uses an ArrayList, so duplicate rows count: 0 rows throw
    // ObjectNotFoundException, 2 or more throw FinderException, and exactly 1 is converted to the
    // return type.
    if(single)
      source.append("if(collection.isEmpty()) throw new ObjectNotFoundException(\"" + method.getName() + " selected nothing\");\n" +
                    "if(collection.size() > 1) throw new FinderException(\"" + method.getName() + " selected more than one value\");\n" +
                    "return " + ClassUtils.getConvertSource("collection.iterator().next()", Object.class, type) + ";\n");
    else
      source.append("return collection;\n");

    source.append("}\n\n");
  }

  /**
   * Types read by their own JDBC getter rather than as an object.
   */
  private static boolean isReadable(Class type)
  {
    // Any type not listed, such as Integer or a bean view, goes to getObject(1).
    return type.isPrimitive() || type == String.class || type == java.math.BigDecimal.class || type == java.sql.Date.class ||
      type == java.sql.Timestamp.class || type == java.sql.Time.class || type == java.util.Date.class;
  }

  /**
   * Reads the key of a selected entity, like a custom finder, and turns it into a wrapper of the
   * bean's view.
   */
  private void appendReadWrapper(EntityBeanCompilation bean)
    throws CompilationException
  {
    TableIteration iteration = new TableIteration();

    // Without a single primary-key field and without automatic identity, the key is a compound
    // class, built empty and filled field by field from the row; otherwise one value is read into
    // tempKey and converted to Object.
    if(descriptor.getPrimaryKeyField() == null && !descriptor.isAutomaticIdentity())
    {
      source.append(descriptor.getPrimaryKeyClassName() + " key = new " + descriptor.getPrimaryKeyClassName() + "();\n");

      for(Iterator iterator = descriptor.getPrimaryKey().getPropertyFields().iterator(); iterator.hasNext(); )
      {
        ContainerManagedField field = (ContainerManagedField)iterator.next();
        EntityBeanCompilation.appendJDBCGetterMethod(bean.local, "key." + field.getName(), source, false, "set", field, iteration, bean, "this.__context", false, null);
      }
    }
    else
    {
      source.append(ClassUtils.getSourceNotation(descriptor.getPrimaryKey().getType(), 0) + " tempKey;\n");
      EntityBeanCompilation.appendJDBCGetterMethod(bean.local, "tempKey", source, false, "set", descriptor.getPrimaryKey(), iteration, bean, "this.__context", false, null);
      source.append("Object key = " + ClassUtils.getConvertSource("tempKey", descriptor.getPrimaryKey().getType(), Object.class) + ";\n");
    }

    // The home turns the key into the bean's wrapper under the current transaction.
    source.append("Object value = home.getWrapperByPK(transaction, key);\n");
  }
}
