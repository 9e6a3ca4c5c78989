package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.Compilable;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.compiler.CompiledObject;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ejb.DataSourceConnection;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.database.Table;
import com.dorbevel.server.ejb.database.TableView;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.Dependent;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ORMapping;
import com.dorbevel.server.ejb.deployment.ORNameMapper;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * Generates and compiles the wrapper classes of the beans of one EJB package: a bean
 * compilation per bean and view (remote, local), each adding its classes (bean wrapper, home,
 * persistence manager...) to classes. The server's compiler turns them into class files, which
 * go into the deployment's wrapper class context (deployment.cache).
 */
public class Compilation
{
  /**
   * Whether the wrappers are also exported over IIOP.
   */
  public static boolean iiopGen;

  public List classes = new ArrayList();
  public EJBContainer container;
  public EJBPackage ejbPackage;
  public List defaultAllowedRoleNames;

  /**
   * Role name lists to the static field (Class.field) that holds their runtime role.
   */
  protected Map callerVariables = new HashMap();
  /**
   * Bean name to its compilation; the local view's when the bean has both.
   */
  protected Map compilations = new HashMap();
  protected Map dependents = new LinkedHashMap();
  protected ORNameMapper nameMapper = new ORNameMapper();
  /**
   * Entity bean or O/R mapping to its table, so each asks the name mapper once.
   */
  protected Map tables = new HashMap();

  public Compilation(EJBContainer container, EJBPackage ejbPackage)
  {
    this.container = container;
    this.ejbPackage = ejbPackage;
  }

  public EJBContainer getContainer()
  {
    return container;
  }

  /**
   * Generates the wrappers of the given session and entity beans (BeanDescriptors, other beans
   * are skipped), compiles them and stores the classes in the deployment's wrapper class context.
   */
  public void compile(List beans)
    throws InstantiationException
  {
    container.compilingPackages.add(ejbPackage);
    try
    {
      generate(beans);
    }
    finally
    {
      container.compilingPackages.remove(ejbPackage);
    }
    if (!classes.isEmpty())
      compileClasses();
  }

  protected void generate(List beans)
    throws InstantiationException
  {
    try
    {
      List compilations = new ArrayList();
      for (int i = 0; i < beans.size(); i++)
      {
        BeanDescriptor bean = (BeanDescriptor) beans.get(i);
        if (bean instanceof SessionBeanDescriptor)
        {
          SessionBeanDescriptor session = (SessionBeanDescriptor) bean;
          if (session.getRemote() != null)
            compilations.add(session.isStateful() ? new StatefulSessionBeanCompilation(this, session, false) : new StatelessSessionBeanCompilation(this, session, false));
          if (session.getLocal() != null)
            compilations.add(session.isStateful() ? new StatefulSessionBeanCompilation(this, session, true) : new StatelessSessionBeanCompilation(this, session, true));
        }
        else if (bean instanceof EntityBeanDescriptor)
        {
          EntityBeanDescriptor entity = (EntityBeanDescriptor) bean;
          if (entity.getLocal() != null)
            compilations.add(new EntityBeanCompilation(this, entity, true));
          if (entity.getRemote() != null)
            compilations.add(new EntityBeanCompilation(this, entity, false));
        }
      }
      for (int i = 0; i < compilations.size(); i++)
      {
        BeanCompilation compilation = (BeanCompilation) compilations.get(i);
        if (compilation.local || !this.compilations.containsKey(compilation.getDescriptor().getName()))
          this.compilations.put(compilation.getDescriptor().getName(), compilation);
      }
      for (int i = 0; i < compilations.size(); i++)
        ((BeanCompilation) compilations.get(i)).compile();
      for (Iterator i = new HashSet(dependents.values()).iterator(); i.hasNext(); )
      {
        DependentCompilation dependent = (DependentCompilation) i.next();
        dependent.compile();
        classes.add(dependent);
      }
    }
    catch (CompilationException e)
    {
      throw new InstantiationException("Error generating the wrappers of " + ejbPackage.getName() + ": " + e.getMessage());
    }
  }

  /**
   * Runs the server's compiler on classes, against the package's class loader.
   */
  protected void compileClasses()
    throws InstantiationException
  {
    Context target = ejbPackage.getDeployment().getWrapperClassContext();
    Map properties = new HashMap();
    properties.put("encoding", "ISO-8859-1");
    try
    {
      // a relation's class is registered again when the peer bean's persistence manager first set it up
      classes = new ArrayList(new java.util.LinkedHashSet(classes));
      List compiled = container.getApplication().getServer().getCompiler().compile(classes, ejbPackage.getDeployment().getEJBClassLoader(), properties);
      for (int i = 0; i < compiled.size(); i++)
      {
        CompiledObject object = (CompiledObject) compiled.get(i);
        target.rebind(object.getName().replace('.', '/') + ".class", object.getData());
      }
      if (ApplicationServer.WRAPPER_DEBUG)
        for (int i = 0; i < classes.size(); i++)
          target.rebind(((Compilable) classes.get(i)).getName() + ".java", ((Compilable) classes.get(i)).getSource());
      if (target instanceof MemoryArchiveContext)
        ((MemoryArchiveContext) target).flush();
    }
    catch (CompilationException e)
    {
      throw new InstantiationException("Error compiling the wrappers of " + ejbPackage.getName() + ": " + e.getMessage());
    }
    catch (NamingException e)
    {
      throw new InstantiationException("Error storing the wrappers of " + ejbPackage.getName() + ": " + e.getMessage());
    }
    catch (IOException e)
    {
      throw new InstantiationException("Error reading the wrappers of " + ejbPackage.getName() + ": " + e.getMessage());
    }
    finally
    {
      for (int i = 0; i < classes.size(); i++)
        ((Compilable) classes.get(i)).cleanSource();
    }
  }

  /**
   * The field holding the runtime role of the role names: trial (Class.field), which the caller
   * then declares, the first time; the same field for the same names afterwards.
   */
  public String getCallerVariable(List roles, String trial)
  {
    String variable = (String) callerVariables.get(roles);
    if (variable != null)
      return variable;
    callerVariables.put(new ArrayList(roles), trial);
    return trial;
  }

  /**
   * The compilation of a bean of this run, the local view's if it has both.
   */
  public BeanCompilation getCompilation(String bean)
  {
    return (BeanCompilation) compilations.get(bean);
  }

  /**
   * The compilation of a dependent, by dependent name or class, made on first use; null if the
   * package has no such dependent.
   */
  public DependentCompilation getDependent(String name)
    throws CompilationException
  {
    DependentCompilation compilation = (DependentCompilation) dependents.get(name);
    if (compilation != null)
      return compilation;
    for (Iterator i = ejbPackage.getDependents().iterator(); i.hasNext(); )
    {
      Dependent dependent = (Dependent) i.next();
      if (dependent.getClassName().equals(name) || dependent.getName().equals(name))
      {
        compilation = (DependentCompilation) dependents.get(dependent.getClassName());
        if (compilation == null)
          compilation = new DependentCompilation(this, dependent, getDependentSchema());
        dependents.put(dependent.getClassName(), compilation);
        dependents.put(dependent.getName(), compilation);
        return compilation;
      }
    }
    return null;
  }

  /**
   * The schema of the data source dependents are stored in: that of the package's first
   * container-managed entity bean with one.
   */
  protected DatabaseSchema getDependentSchema()
    throws CompilationException
  {
    for (Iterator i = ejbPackage.getBeans().iterator(); i.hasNext(); )
    {
      Object bean = i.next();
      if (bean instanceof EntityBeanDescriptor && ((EntityBeanDescriptor) bean).isContainerManaged())
      {
        try
        {
          return container.getApplication().getDatabaseSchema(container.getApplication().getProperCMTSourceName(((EntityBeanDescriptor) bean).getDataSourceName()));
        }
        catch (InstantiationException e)
        {
        }
      }
    }
    throw new CompilationException("No database-schema for the dependents of " + ejbPackage.getName());
  }

  /**
   * The table of an entity bean; its name is made valid for the data source's schema and unique
   * within the package.
   */
  public Table getTable(EntityBeanDescriptor descriptor)
    throws InstantiationException
  {
    Table table = (Table) tables.get(descriptor);
    if (table == null)
      tables.put(descriptor, table = nameMapper.lookupTable(descriptor, false, container.getApplication().getDatabaseSchema(descriptor.getDataSourceName())));
    return table;
  }

  /**
   * The table of an O/R mapping (a relation or a collection field).
   */
  public Table getTable(ORMapping mapping)
    throws InstantiationException
  {
    if (mapping.isOneToManyBiSlave())
      return getTable((EntityBeanDescriptor) mapping.peer.getRoleSource().getResolved());
    if (mapping.isManyToManySlave())
      return getTable(ORMapping.getPeerORMapping(mapping.getORField(), mapping.peer));
    Table table = (Table) tables.get(mapping);
    if (table != null)
      return table;
    BeanDescriptor owner = mapping.getORField().getOwner();
    DatabaseSchema schema = owner instanceof EntityBeanDescriptor ? container.getApplication().getDatabaseSchema(((EntityBeanDescriptor) owner).getDataSourceName()) : null;
    tables.put(mapping, table = nameMapper.lookupTable(mapping, false, schema));
    return table;
  }

  /**
   * Creates the table of a view in the data source unless it exists.
   */
  public void createTable(TableView table, DataSourceConnectionContainer source)
    throws CompilationException
  {
    String name = table.getTable().getName();
    DataSourceConnection connection = source.getLocalConnection();
    try
    {
      Connection jdbc = connection.getConnection();
      if (getColumns(jdbc, name) != null)
        return;
      Statement statement = jdbc.createStatement();
      try
      {
        statement.executeUpdate(table.getCreateStatement());
      }
      finally
      {
        statement.close();
      }
      if (!jdbc.getAutoCommit())
        jdbc.commit();
    }
    catch (SQLException e)
    {
      throw new CompilationException("Error creating table " + name + ": " + e.getMessage());
    }
    finally
    {
      connection.release();
    }
  }

  /**
   * Checks that the table of a bean has the columns of its fields, and logs the missing ones.
   */
  public void describeTable(TableView table, EntityBeanDescriptor descriptor, DataSourceConnectionContainer source)
    throws CompilationException
  {
    String name = table.getTable().getName();
    DataSourceConnection connection = source.getLocalConnection();
    try
    {
      Set columns = getColumns(connection.getConnection(), name);
      if (columns == null)
        throw new CompilationException("Table " + name + " of bean " + descriptor.getName() + " does not exist");
      List missing = new ArrayList();
      for (Iterator i = table.getColumnNames().iterator(); i.hasNext(); )
      {
        String column = (String) i.next();
        if (!columns.contains(column.toLowerCase()))
          missing.add(column);
      }
      if (!missing.isEmpty())
        container.getApplication().log("Table " + name + " of bean " + descriptor.getName() + " lacks the columns " + missing);
    }
    catch (SQLException e)
    {
      throw new CompilationException("Error reading the columns of table " + name + ": " + e.getMessage());
    }
    finally
    {
      connection.release();
    }
  }

  /**
   * The lower-case column names of a table, or null if there is no table of that name (in any
   * case the database stores it).
   */
  protected static Set getColumns(Connection connection, String table)
    throws SQLException
  {
    DatabaseMetaData metaData = connection.getMetaData();
    String[] names = { table, table.toLowerCase(), table.toUpperCase() };
    for (int n = 0; n < names.length; n++)
    {
      ResultSet result = metaData.getColumns(null, null, names[n], null);
      try
      {
        Set columns = new HashSet();
        while (result.next())
          columns.add(result.getString("COLUMN_NAME").toLowerCase());
        if (!columns.isEmpty())
          return columns;
      }
      finally
      {
        result.close();
      }
    }
    return null;
  }

  /**
   * Appends "assignment copy;" where copy is a copy of owner's field: the value itself for
   * immutable values and EJB references, a new instance for dates, else a deep copy made through
   * the home of the context (contextVariable). A relationship field (one with a peer) is copied
   * only as a reference, or set to null in target when clearRoleSource is set.
   */
  public void appendCloneSource(String assignment, boolean deep, ByteString source, String owner, String contextVariable, ContainerManagedField field, String target, boolean clearRoleSource)
  {
    String value = owner + "." + field.getName();
    Class type = field.getType();

    if (field.getPeer() != null)
    {
      source.append(clearRoleSource ? target + " = null;\n" : assignment + value + ";\n");
      return;
    }
    if (!deep || type.isPrimitive() || ClassUtils.getPrimitiveType(type).isPrimitive() || type == String.class ||
        javax.ejb.EJBObject.class.isAssignableFrom(type) || javax.ejb.EJBLocalObject.class.isAssignableFrom(type) ||
        javax.ejb.EJBHome.class.isAssignableFrom(type) || javax.ejb.EJBLocalHome.class.isAssignableFrom(type) ||
        type == java.math.BigDecimal.class || type == java.math.BigInteger.class)
      source.append(assignment + value + ";\n");
    else if (type == java.sql.Timestamp.class)
      source.append(assignment + value + " == null ? null : (java.sql.Timestamp)" + value + ".clone();\n");
    else if (type == java.util.Date.class || type == java.sql.Date.class || type == java.sql.Timestamp.class || type == java.sql.Time.class)
      source.append(assignment + value + " == null ? null : new " + type.getName() + "(" + value + ".getTime());\n");
    else
      source.append(assignment + value + " == null ? null : (" + ClassUtils.getSourceNotation(type, 0) + ")com.dorbevel.server.ejb.EJBUtils.cloneLocalObject(" + value + ", " +
                    contextVariable + " == null ? null : " + contextVariable + ".getDorbevelHome());\n");
  }
}
