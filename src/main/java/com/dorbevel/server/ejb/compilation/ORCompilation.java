/*
 * Generates the Java source of a collection class that backs a container-managed relationship
 * field of an entity bean, writing into one shared ByteString buffer. setEnvironment must run
 * first, then a subclass's init calls init(name), which builds a unique class name, constructs two
 * TableView objects over the relationship table and resolves the element type. Only after that may
 * the append methods run, because they read the mapping, the table views and valueTypeName. For
 * many-to-many fields constructTable returns false until the peer side has an ORCompilation, so
 * init can report that this side is not ready yet.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.Compilable;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.Table;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.server.ejb.database.TableView;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.ORMapping;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.TreeSet;

public abstract class ORCompilation
  implements Compilable
{
  /**
   * Passed as the first argument to EntityBeanCompilation.appendJDBCGetterMethod; starts true and
   * nothing in this class changes it.
   */
  protected boolean local = true;

  protected ORMapping mapping;
  /**
   * Every append method writes generated code here, starting at a capacity of 256; cleanSource
   * resets it.
   */
  protected ByteString source = new ByteString(256);
  protected EntityBeanCompilation compilation;

  /**
   * View keyed by a synthetic field made of the primary key and the value field; a non-null value
   * also tells constructTable that the tables are already built.
   */
  protected TableView primaryKeysTable;
  /**
   * View keyed by the mapping's key field that selects the value field; it supplies the select,
   * insert and delete SQL.
   */
  protected TableView nonPrimaryKeyTable;
  protected ContainerManagedField orField;

  /**
   * Set once in init(name) and kept across retries, so a deferred init reuses the same class name.
   */
  private String name;
  /**
   * Type name written into casts and declarations in the generated code; init replaces it with a
   * dependent class name when one exists.
   */
  protected String valueTypeName;
  protected DependentCompilation valueDependent;
  /**
   * Another ORCompilation whose init and compile constructTable runs before building this side's
   * tables.
   */
  protected ORCompilation slave;

  // Lazily resolved class references, see loadClass
  static Class ejbObjectClass;
  /**
   * Filled on first use by the inline ternaries in init and appendInitializeObject and shared by
   * all instances.
   */
  static Class ejbLocalObjectClass;

  public ORCompilation(ORCompilation slave)
  {
    this.slave = slave;
  }

  public ORCompilation()
  {
  }

  /**
   * Also resets the owning compilation's source, so setEnvironment must have supplied a non-null
   * compilation.
   */
  public void cleanSource() {
     this.source.reset();
     this.compilation.cleanSource();
  }

  /**
   * Must run before init, which dereferences both fields; only a null orField is rejected here.
   */
  public void setEnvironment(ContainerManagedField orField, EntityBeanCompilation compilation)
  {
    if (orField == null) throw new NullPointerException("orField was null");
    this.orField = orField;
    this.compilation = compilation;
  }

  public abstract boolean init() throws CompilationException;

  /**
   * Returns false only when constructTable defers a many-to-many field whose peer has no
   * compilation yet; the class is then not added to the classes list. Returns true once the tables
   * exist, the class is registered and the element type is resolved.
   */
  protected boolean init(String name)
    throws CompilationException
  {
    this.mapping = this.orField.getORMapping();

    if (this.name == null) {
      // Prefers the remote interface name and falls back to the local one. If the bean is
      // shop.Order, the value type is shop.LineItem, name is Items and getNextID returns 7, the
      // class is named Order_LineItem_Items7.
      String masterName = this.compilation.descriptor.getRemoteName() == null ? this.compilation.descriptor.getLocalName() : this.compilation.descriptor.getRemoteName();
      masterName = masterName.substring(masterName.lastIndexOf('.') + 1);
      String className = this.orField.getORMapping().getValueField().getType().getName();
      className = className.substring(className.lastIndexOf('.') + 1);
      this.name = (masterName + '_' + className + '_' + name + ClassCompilation.getNextID());
    }

    try
    {
      // Only the message of an InstantiationException from constructTable is kept in the
      // CompilationException.
      if (!constructTable())
        return false;
    } catch (InstantiationException e) {
      throw new CompilationException(e.getMessage());
    }

    this.orField = this.orField;
    this.compilation = this.compilation;

    // Registration happens after the tables are built, so a deferred attempt registers nothing.
    this.compilation.compilation.classes.add(this);

    this.valueTypeName = this.mapping.getValueField().getType().getName();
    this.valueDependent = this.compilation.compilation.getDependent(this.valueTypeName);

    // A dependent class declared for the value type replaces its name. Without one, an abstract
    // value type is accepted only if it is an EJBObject or EJBLocalObject interface; concrete
    // types always pass.
    if (this.valueDependent != null) {
      this.valueTypeName = this.valueDependent.dependent.getClassName();
    }
    else if ((Modifier.isAbstract(this.mapping.getValueField().getType().getModifiers())) && (!(ejbObjectClass == null ? (ejbObjectClass = loadClass("javax.ejb.EJBObject")) : ejbObjectClass).isAssignableFrom(this.mapping.getValueField().getType())) && (!(ejbLocalObjectClass == null ? (ejbLocalObjectClass = loadClass("javax.ejb.EJBLocalObject")) : ejbLocalObjectClass).isAssignableFrom(this.mapping.getValueField().getType())))
    {
      throw new CompilationException("Dependent OR class " + this.mapping.getValueField().getType().getName() + " cannot be abstract unless the ejb-jar.xml has a <dependent> tag for it");
    }

    return true;
  }

  /**
   * The generated file uses short names such as ThreadState, PreparedStatement and List, which
   * resolve through these wildcard imports.
   */
  protected void appendImports() {
    this.source.append("// DMS begins\n");
    this.source.append("import com.dorbevel.server.ApplicationServer;\n" +
                       "import oracle.dms.instrument.*;\n\n");
    this.source.append("// DMS ends\n");

    this.source.append("import java.util.*;\n");
    this.source.append("import java.sql.*;\n");
    this.source.append("import com.dorbevel.server.*;\n");
    this.source.append("import com.dorbevel.server.ejb.*;\n");
    this.source.append("\n");
  }

  /**
   * Emits the collection's add and remove hooks. With a peer role, the generated code keeps the
   * other side of the relationship in step. Without a peer, an EJB-interface value type gets a
   * notifyAddedObject that only checks scope and liveness, and any other value type gets no hooks.
   */
  public void appendInitializeObject()
    throws CompilationException
  {
    if (this.mapping.peer != null) {
      this.source.append("public void notifyAddedObject(Object object)\n{\n");
      this.source.append("this.checkScope();\n");
      this.source.append("com.dorbevel.server.ejb.EJBUtils.confirmAlive(object);\n");

      // The instanceof guard is emitted only when the role source resolves to an entity bean
      // compilation.
      if (this.mapping.peer.getRoleSource() != null) {
        BeanCompilation beanCompilation = this.compilation.compilation.getCompilation(this.mapping.peer.getRoleSource().getName());

        if ((beanCompilation instanceof EntityBeanCompilation)) {
          this.source.append("if(!(object instanceof " + beanCompilation.getName() + ")) throw new IllegalArgumentException(\"Illegal adding to collecion cmr-field, not the specified content type of this field, See the EJB 2.0 specification chapter 10.3.8\");\n");
        }
      }

      ORMapping peerMapping;
      String ejbName;
      // Many-to-many case: the generated code marks this bean's field dirty and hands the peer's
      // relation field to EJBUtils.notifyManyToManyAdd. Nothing extra is emitted when the peer's
      // peer has no relation field.
      if (this.mapping.peer.getPeer().isMany()) {
        try {
          peerMapping = ORMapping.getPeerORMapping(this.orField, this.mapping.peer);
        } catch (InstantiationException e) {
          throw new CompilationException(e.getMessage());
        }

        ejbName = peerMapping.compilation.compilation.getName();

        if (peerMapping.peer.getPeer().getRelation() != null) {
          this.source.append(this.compilation.persistenceManagerCompilation.getName() + " " + "fromPersistenceManager = " + "(" + this.compilation.persistenceManagerCompilation.getName() + ")" + "context.object;\n");

          this.source.append("fromPersistenceManager.__setDirty(\"" + this.orField.getName() + "\");\n");

          this.source.append("com.dorbevel.server.ejb.EJBUtils." + "notifyManyToManyAdd" + "((" + ejbName + ")object, " + "((" + peerMapping.compilation.compilation.persistenceManagerCompilation.getName() + ")(" + "(" + ejbName + ")object).context.object)." + peerMapping.peer.getPeer().getRelation().getName() + ", " + "(com.dorbevel.server.ejb.AbstractEJBObject)context.getAnEJBObject_Local_or_Remote());\n");
        }
      }
      else if (getPeerField() != null)
      {
        // Single-valued back-reference on the added entity. The generated code reads the entity's
        // current owner and returns if it is already this bean. Otherwise it removes the entity
        // from the old owner's collection, creating that collection if null, then loads the entity
        // if lazy, points its back-reference at this bean and marks both fields dirty. Each bean
        // it touches is allocated, joined to the current transaction and released in a finally
        // block.
        EntityBeanCompilation entity = (EntityBeanCompilation)this.compilation.compilation.getCompilation(this.mapping.peer.getRoleSource().getName());

        // getCompilation returns null for an unknown bean name, which is reported here instead of
        // failing in the generated code.
        if (entity == null) {
          throw new CompilationException("No such EJB: '" + this.mapping.peer.getRoleSource().getName() + "'");
        }
        this.source.append("com.dorbevel.server.ThreadState state = com.dorbevel.server.ThreadState.getCurrentState();\n" + this.compilation.persistenceManagerCompilation.getName() + " " + "fromPersistenceManager" + ";\n" + entity.persistenceManagerCompilation.getName() + " " + "toPersistenceManager" + ";\n" + entity.getName() + " " + "entity" + " = " + "(" + entity.getName() + ")" + "object" + ";\n" + "toPersistenceManager" + " = " + "(" + entity.persistenceManagerCompilation.getName() + ")" + "entity" + ".getEntityBean();\n" + this.compilation.getName() + " " + "oldValue" + " = " + "(" + this.compilation.getName() + ")" + "toPersistenceManager" + "." + getPeerField() + ";\n" + this.compilation.getName() + " " + "newValue" + " = " + "(" + this.compilation.getName() + ")" + "this.context.getEJB" + (this.compilation.local ? "Local" : "") + "Object()" + ";\n" + "if(" + "newValue" + " == oldValue) return;\n" + "\n" + "if(oldValue != null)" + "\n" + "{" + "\n" + "boolean oldInCall = oldValue.__allocateCoreInstance" + "(state, 90000l, true);" + "\n" + "oldValue = (" + this.compilation.getName() + ")oldValue.__getCoreInstance();" + "\n" + "\n" + "try" + "\n" + "{" + "\n" + "if(state.transaction != null)" + "\n" + "{" + "\n" + "state." + "transaction" + ".registerBeanUnchecked(" + "oldValue" + ");" + "\n" + "oldValue.transaction" + " = state." + "transaction" + ";\n" + "}" + "\n" + "\n" + "fromPersistenceManager = (" + this.compilation.persistenceManagerCompilation.getName() + ")" + "oldValue" + ".getEntityBean();" + "\n" + "if(" + "fromPersistenceManager" + "." + this.orField.getName() + " == null)" + "\n" + "fromPersistenceManager" + "." + this.orField.getName() + " = new " + getName() + "(" + "oldValue" + ".context);" + "\n" + "\n" + "((ORCollection)(" + "fromPersistenceManager" + "." + this.orField.getName() + ")).remove(" + "entity" + ", true, false);" + "\n" + "fromPersistenceManager" + ".__setDirty(\"" + this.orField.getName() + "\");\n" + "}" + "\n" + "finally" + "\n" + "{" + "\n" + "oldValue" + ".endCallLocal(oldInCall);" + "\n" + "}" + "\n" + "}" + "\n" + "\n" + "boolean inCall = " + "entity" + ".__allocateCoreInstance" + "(state, 90000l, true);" + "\n" + "entity" + " = (" + entity.getName() + ")" + "entity" + ".__getCoreInstance();" + "\n" + "try" + "\n" + "{" + "\n" + "if(state.transaction != null)" + "\n" + "{" + "\n" + "state." + "transaction" + ".registerBeanUnchecked(" + "entity" + ");" + "\n" + "entity.transaction" + " = state." + "transaction" + ";\n" + "}" + "\n" + "\n" + "if(((EntityEJBObject)entity).isLazy()) {\n" + "try {\n" + "entity.loadState(state.transaction);\n" + "} catch(javax.ejb.NoSuchEntityException e) {\n" + "throw new IllegalArgumentException(\"Illegal adding of null to a collection cmr-field, see the EJB specification 10.3.8\");\n" + "} catch(Exception e) {\n" + "}\n" + "}\n" + "toPersistenceManager" + "." + getPeerField() + " = " + "newValue" + ";" + "\n" + "toPersistenceManager" + ".__setDirty" + "(\"" + getPeerField() + "\");\n" + "fromPersistenceManager = (" + this.compilation.persistenceManagerCompilation.getName() + ")" + "newValue" + ".getEntityBean();" + "\n" + "fromPersistenceManager" + ".__setDirty(\"" + this.orField.getName() + "\");\n" + "}\n" + "finally" + "\n" + "{" + "\n" + "entity.endCallLocal(inCall);" + "\n" + "}" + "\n");
      }

      // Closes the notifyAddedObject method opened above, whichever branch filled its body.
      this.source.append("}\n");

      // The peer mapping is looked up again because notifyRemovedObject is emitted separately from
      // the add hook.
      if (this.mapping.peer.getPeer().isMany()) {
        try {
          peerMapping = ORMapping.getPeerORMapping(this.orField, this.mapping.peer);
        } catch (InstantiationException e) {
          throw new CompilationException(e.getMessage());
        }

        ejbName = peerMapping.compilation.compilation.getName();

        if (peerMapping.peer.getPeer().getRelation() != null) {
          this.source.append("public void notifyRemovedObject(Object object)\n" + "{\n" + "this.checkScope();\n" + "com.dorbevel.server.ejb.EJBUtils.confirmAlive(object);\n" + this.compilation.persistenceManagerCompilation.getName() + " " + "fromPersistenceManager" + " = " + "(" + this.compilation.persistenceManagerCompilation.getName() + ")" + "context.object;\n" + "fromPersistenceManager" + ".__setDirty(\"" + this.orField.getName() + "\");\n" + "com.dorbevel.server.ejb.EJBUtils." + "notifyManyToManyRemove" + "((" + ejbName + ")object, " + "((" + peerMapping.compilation.compilation.persistenceManagerCompilation.getName() + ")(" + "(" + ejbName + ")object).context.object)." + peerMapping.peer.getPeer().getRelation().getName() + ", " + "context.getAnEJBObject_Local_or_Remote());\n" + "}\n" + "\n");
        }
      }
      else if (this.mapping.peer.getRelation() != null) {
        // Generated removal clears the entity's back-reference and marks the old owner's field
        // dirty. Unlike the add path, a NoSuchEntityException during the lazy load is swallowed.
        // If neither branch applies, no notifyRemovedObject is emitted.
        EntityBeanCompilation entity = (EntityBeanCompilation)this.compilation.compilation.getCompilation(this.mapping.peer.getRoleSource().getName());

        if (entity == null) {
          throw new CompilationException("No such EJB: '" + this.mapping.peer.getRoleSource().getName() + "'");
        }
        this.source.append("public void notifyRemovedObject(Object object)\n" + "{\n" + "this.checkScope();\n" + "com.dorbevel.server.ThreadState state = com.dorbevel.server.ThreadState.getCurrentState();\n" + entity.getName() + " " + "entity" + " = " + "(" + entity.getName() + ")" + "object" + ";\n" + "boolean inCall = " + "entity" + ".__allocateCoreInstance" + "(state, 90000l, true);" + "\n" + "entity" + " = (" + entity.getName() + ")" + "entity" + ".__getCoreInstance();" + "\n" + "try" + "\n" + "{" + "\n" + "if(state.transaction != null)" + "\n" + "{" + "\n" + "state." + "transaction" + ".registerBeanUnchecked(" + "entity" + ");" + "\n" + "entity.transaction" + " = state." + "transaction" + ";\n" + "}" + "\n" + "\n" + "if(((EntityEJBObject)entity).isLazy()) {\n" + "try {\n" + "entity.loadState(state.transaction);\n" + "} catch(javax.ejb.NoSuchEntityException e) {\n" + "} catch(Exception e) {\n" + "}\n" + "}\n" + this.compilation.persistenceManagerCompilation.getName() + " " + "fromPersistenceManager" + ";\n" + entity.persistenceManagerCompilation.getName() + " " + "toPersistenceManager" + " = " + "(" + entity.persistenceManagerCompilation.getName() + ")" + "entity" + ".getEntityBean();\n" + this.compilation.getName() + " " + "oldValue" + " = " + "(" + this.compilation.getName() + ")" + "toPersistenceManager" + "." + getPeerField() + ";\n" + "\n" + "if(oldValue != null)" + "\n" + "{" + "\n" + "boolean oldInCall = oldValue.__allocateCoreInstance" + "(state, 90000l, true);" + "\n" + "oldValue = (" + this.compilation.getName() + ")oldValue.__getCoreInstance();" + "\n" + "\n" + "try" + "\n" + "{" + "\n" + "if(state.transaction != null)" + "\n" + "{" + "\n" + "state." + "transaction" + ".registerBeanUnchecked(" + "oldValue" + ");" + "\n" + "oldValue.transaction" + " = state." + "transaction" + ";\n" + "}" + "\n" + "\n" + "fromPersistenceManager = (" + this.compilation.persistenceManagerCompilation.getName() + ")" + "oldValue" + ".getEntityBean();" + "\n" + "if(" + "fromPersistenceManager" + "." + this.orField.getName() + " == null)" + "\n" + "\tfromPersistenceManager" + "." + this.orField.getName() + " = new " + getName() + "(" + "oldValue" + ".context);" + "\n" + "fromPersistenceManager" + ".__setDirty(\"" + this.orField.getName() + "\");\n" + "}" + "\n" + "finally" + "\n" + "{" + "\n" + "oldValue" + ".endCallLocal(oldInCall);" + "\n" + "}" + "\n" + "}" + "\n" + "\n" + "toPersistenceManager" + "." + getPeerField() + " = null;" + "\n" + "toPersistenceManager" + ".__setDirty(\"" + getPeerField() + "\");\n" + "}" + "\n" + "finally" + "\n" + "{" + "\n" + "entity.endCallLocal(inCall);" + "\n" + "}" + "\n" + "}" + "\n" + "\n");
      }
    }
    else if ((ejbObjectClass == null ? (ejbObjectClass = loadClass("javax.ejb.EJBObject")) : ejbObjectClass).isAssignableFrom(this.mapping.getValueField().getType()) || (ejbLocalObjectClass == null ? (ejbLocalObjectClass = loadClass("javax.ejb.EJBLocalObject")) : ejbLocalObjectClass).isAssignableFrom(this.mapping.getValueField().getType()))
    {
      // No relationship bookkeeping here: the hook only checks the transaction scope and that the
      // added object is alive.
      this.source.append("public void notifyAddedObject(Object object)\n{\nthis.checkScope();\ncom.dorbevel.server.ejb.EJBUtils.confirmAlive(object);\n}\n\n");
    }
  }

  /**
   * Runs its work once per instance: after primaryKeysTable is set, later calls return true at
   * once. The slave is compiled before the many-to-many check, and createTable runs only after
   * both views are ready.
   */
  public boolean constructTable()
    throws InstantiationException, CompilationException
  {
    Table table = null;

    if (this.primaryKeysTable != null) {
      return true;
    }
    this.mapping.isManyToManySlave();
    if (this.slave != null) {
      this.slave.init();
      this.slave.compile();
    }

    if (this.mapping.isManyToMany()) {
      ORMapping peerMapping = ORMapping.getPeerORMapping(this.orField, this.mapping.peer);

      // The peer side is compiled first; this one is retried afterwards
      if (peerMapping.compilation == null) {
        peerMapping.compilation = this.compilation.createORCompilation(peerMapping.getORField(), this);
        return false;
      }
    }

    // The TreeSet orders the primary key and value field by their natural ordering; the synthetic
    // key field built from them has an empty name.
    SortedSet fields = new TreeSet();
    fields.add(this.mapping.getPrimaryKey());
    fields.add(this.mapping.getValueField());
    ContainerManagedField theKey = new ContainerManagedField(null, this.orField.getContext(), "");
    theKey.setProperties(fields);
    theKey.setPersistenceType((byte)3);

    if (table == null) {
      table = this.compilation.compilation.getTable(this.mapping);
    }

    // Both views share one table; each gets the bean's container and schema before any SQL is
    // generated from it.
    this.primaryKeysTable = new TableView(table, theKey, new HashSet(), false, this.compilation);
    this.primaryKeysTable.setEnvironment(this.compilation.getContainer(), this.compilation.getSchema());

    fields = new TreeSet();
    fields.add(this.mapping.getValueField());

    this.nonPrimaryKeyTable = new TableView(table, this.mapping.getKeyField(), fields, false, this.compilation);

    // The mapping learns the table name only after the view has resolved it.
    this.mapping.setTableName(this.nonPrimaryKeyTable.getTable().getName());

    this.nonPrimaryKeyTable.setEnvironment(this.compilation.getContainer(), this.compilation.getSchema());

    createTable();

    return true;
  }

  protected abstract void createTable() throws CompilationException;

  public void appendIsValueImmutable()
  {
    // isValueImmutable is evaluated while compiling and embedded as the literal true or false.
    this.source.append("public boolean isImmutable()\n" + "{\n" + "this.checkScope();\n" + "return " + this.mapping.isValueImmutable() + ";\n" + "}\n" + "\n");
  }

  public String getName()
  {
    return this.name;
  }

  public ByteString getSource()
  {
    return this.source;
  }

  /**
   * The generated collection rejects use from any transaction other than the one current when it
   * was constructed; when both are null, the check passes.
   */
  public void appendCheckScope()
  {
    this.source.append("public void checkScope() \n");
    this.source.append("{  \n");
    this.source.append("\t// if(_transaction == null || com.dorbevel.server.ThreadState.getCurrentState().transaction != this._transaction)\n");
    this.source.append("\tif(com.dorbevel.server.ThreadState.getCurrentState().transaction != this._transaction)\n" + "\t\tthrow new IllegalStateException(\"Invalid transaction state, see chapter 10 of the EJB 2.0 specification\");\n");

    this.source.append("} \n");
    this.source.append("\n");
  }

  /**
   * Leaves two try blocks open. The caller must emit the query and the loop that fills found, then
   * call appendGetObjectsEnd to close them. The connection comes from the current transaction when
   * there is one, otherwise straight from the data source.
   */
  public void appendGetObjectsStart()
  {
    appendCheckScope();
    this.source.append("public Object[] getObjects()\n" + "{\n" + "this.checkScope();\n" + "EntityEJBHome theHome = (context.localHome==null) ? (EntityEJBHome)context.remoteHome : (EntityEJBHome)context.localHome;\n" + "try\n" + "{\n" + "ThreadState state = ThreadState.getCurrentState();" + "\n" + "ApplicationServerTransaction transaction = state.transaction;" + "\n" + "DataSourceConnection connection = state.transaction == null ? theHome.dataSourceContainer.getConnection() : state.transaction.getConnection(theHome.dataSourceContainer);" + "\n" + "List found = new ArrayList();" + "\n" + "try" + "\n" + "{" + "\n");
  }

  /**
   * Both generated constructors record the current transaction for checkScope. The context one
   * also copies the primary key; the collection one copies elements into objects and reuses
   * context and primaryKey when the source is an ORCollection.
   */
  public void appendClassStart(String baseClass)
  {
    this.source.append("public class " + this.name + " extends " + baseClass + "\n" + "{\n\n" + "private ApplicationServerTransaction _transaction = null; \n" + "public " + getName() + "(DorbevelEntityContext context)\n" + "{\n" + "this.context = context;\n" + "this.primaryKey = context.getPrimaryKey();\n" + "_transaction = ThreadState.getCurrentState().transaction; \n" + "}\n\n" + "public " + getName() + "(java.util.Collection newCollection)\n" + "{\n" + "_transaction = ThreadState.getCurrentState().transaction; \n" + "if(newCollection instanceof ORCollection)\n" + "{\n" + "this.context = ((ORCollection)newCollection).context;\n" + "this.primaryKey = ((ORCollection)newCollection).primaryKey;\n" + "}\n" + "Iterator iterator = newCollection.iterator();\n" + "int i = 0;\n" + "objects = new Object[newCollection.size()];\n" + "while(iterator.hasNext())\n" + "objects[i++] = (Object)iterator.next();\n" + "}\n" + "\n");
  }

  /**
   * Closes the result set and releases the connection only outside a transaction. An SQLException
   * is logged, the connection closed and the transaction rolled back before an EJBException is
   * thrown. RemoteException and any other exception are wrapped in EJBException.
   */
  public void appendGetObjectsEnd()
  {
    this.source.append("}" + "\n" + "\n" + "set.close();" + "\n" + "if(state.transaction == null)" + "\n" + "{" + "\n" + "connection.release();" + "\n" + "}" + "\n");

    appendGetObjectsEndInterceptor();

    this.source.append("return (Object[])found.toArray(new Object[found.size()]);" + "\n" + "}" + "\n" + "catch(SQLException sqle)" + "\n" + "{" + "\n");

    this.source.append("if (context.localHome != null)\n" + "context.localHome.log(\"Database Error\", sqle);\n" + "else\n" + "context.remoteHome.log(\"Database Error\", sqle);\n");

    this.source.append("connection.close(true);\n" + BeanMethodCompilation.getRollbackTransaction("\"Database error: \" + sqle", "sqle", "ThreadState.getCurrentState().transaction", "context.") + "throw new javax.ejb.EJBException(\"Database error: \" + sqle.getMessage(), sqle);" + "\n" + "}" + "\n" + "}" + "\n" + "catch(java.rmi.RemoteException re)" + "\n" + "{" + "\n" + "throw new javax.ejb.EJBException(re);" + "\n" + "}" + "\n" + "catch(java.lang.Exception ge)" + "\n" + "{" + "\n" + "throw new javax.ejb.EJBException(ge);" + "\n" + "}" + "\n" + "}" + "\n" + "\n");
  }

  /**
   * Empty hook for subclasses; code emitted here runs after the connection is released and before
   * the found array is returned.
   */
  public void appendGetObjectsEndInterceptor()
  {
  }

  public void appendGetObjectsMethod() throws CompilationException
  {
    appendGetObjectsStart();
    this.source.append("Flag statementCached = new Flag(false);\n PreparedStatement statement = connection.getCustomStatement(statementCached,\"");

    this.source.append(this.nonPrimaryKeyTable.getPreparedSelectStatement(false, "statement"), true);

    // Declares __thePrimaryKey, which the parameter binding below refers to by name.
    appendDefinePrimaryKey();

    this.nonPrimaryKeyTable.appendPreparedSet(this.source, false, "statement", this.mapping.getPrimaryKey().getType(), new TableIteration(), "__thePrimaryKey", this.mapping.getPrimaryKey(), "context", true);
    this.source.append("ResultSet set = statement.executeQuery();\n");
    this.source.append("while(set.next())\n{\n");
    // Each row gets a fresh instance variable that the generated getter code assigns before it is
    // added to found.
    this.source.append(this.valueTypeName + " instance = null;\n");
    TableIteration tableIteration = new TableIteration();
    EntityBeanCompilation.appendJDBCGetterMethod(this.local, "instance", this.source, false, "set", this.mapping.getValueField(), tableIteration, this.compilation, "context", this);

    this.source.append("found.add(instance);\n");

    appendGetObjectsEnd();
  }

  public abstract void compile() throws CompilationException;

  /**
   * Uses the primary key field's type for automatic identity beans and the declared primary key
   * class otherwise, then converts the cast primaryKey to the mapping's key type.
   */
  protected void appendDefinePrimaryKey()
  {
    Class primaryKeyClass = this.compilation.descriptor.isAutomaticIdentity() ? this.compilation.descriptor.getPrimaryKey().getType() : this.compilation.descriptor.getPrimaryKeyClass();

    String primaryKeyVariable = ClassUtils.getConvertSource("((" + primaryKeyClass.getName() + ")primaryKey" + ")", primaryKeyClass, this.mapping.getPrimaryKey().getType());

    this.source.append(this.mapping.getPrimaryKey().getType().getName() + " " + "__thePrimaryKey" + " = " + primaryKeyVariable + ";\n");
  }

  /**
   * Emits a loop that inserts one row per element of objects, unwrapping a ChangedValue to its
   * newValue. The value and then the primary key are bound through the same TableIteration, so
   * their parameter positions follow on. The surrounding generated code must already declare
   * connection and __thePrimaryKey.
   */
  public void appendInsertObjects()
    throws CompilationException
  {
    this.source.append("PreparedStatement insertAllStatement = connection.getCustomStatement(\"");

    this.source.append(this.nonPrimaryKeyTable.getPreparedInsertStatement(false), true);

    this.source.append("\");\n");
    this.source.append("for(int i = 0; i < objects.length; i++)\n" + "{\n" + this.valueTypeName + " " + "object" + " = " + "objects[i] instanceof ChangedValue ? ((" + this.valueTypeName + ")" + "((ChangedValue)objects[i]).newValue) : (" + this.valueTypeName + ")" + "objects[i]" + ";\n");

    TableIteration updateIteration = new TableIteration();
    this.nonPrimaryKeyTable.appendPreparedSet(this.source, false, "insertAllStatement", this.mapping.getValueField().getType(), updateIteration, "object", this.mapping.getValueField(), "context", true);

    this.nonPrimaryKeyTable.appendPreparedSet(this.source, false, "insertAllStatement", this.mapping.getPrimaryKey().getType(), updateIteration, "__thePrimaryKey", this.mapping.getPrimaryKey(), "context", true);

    this.source.append("insertAllStatement.executeUpdate();\n}" + "\n");
  }

  protected String getCatches()
  {
    return "";
  }

  /**
   * For the slave side of a bidirectional one-to-many mapping, the emitted deleteEntries returns
   * at once. Otherwise it deletes the rows for this bean's key, binding the converted primaryKey
   * through primaryKeysTable.
   */
  public void addDeleteEntriesMethod() throws CompilationException {
    String primaryKeyVar = ClassUtils.getConvertSource("((" + this.compilation.descriptor.getRuntimePrimaryKeyClassName() + ")primaryKey" + ")", this.compilation.descriptor.getPrimaryKeyClass(), this.mapping.getPrimaryKey().getType());

    this.source.append("public void deleteEntries(DataSourceConnection connection) throws SQLException\n{\nthis.checkScope();\n");

    if (this.mapping.isOneToManyBiSlave()) {
      this.source.append("return;\n}\n\n");

      return;
    }

    this.source.append("PreparedStatement statement = connection.getCustomStatement(\"");

    this.source.append(this.nonPrimaryKeyTable.getPreparedDeleteStatement(false), true);

    this.source.append("\");\n");

    this.primaryKeysTable.appendPreparedSet(this.source, false, "statement", this.mapping.getPrimaryKey().getType(), new TableIteration(), primaryKeyVar, this.mapping.getPrimaryKey(), "context", true);

    this.source.append("statement.executeUpdate();\n}\n\n");
  }

  /**
   * Returns null when there is no peer role or the peer has no relation field; otherwise returns
   * that field's name, which the generated code uses as a member name on the peer's persistence
   * manager.
   */
  public String getPeerField()
  {
    if (this.mapping.peer == null) {
      return null;
    }
    if (this.mapping.peer.getRelation() == null) {
      return null;
    }
    return this.mapping.peer.getRelation().getName();
  }

  public TableView getPrimaryKeysTable()
    throws CompilationException
  {
    return this.primaryKeysTable;
  }

  public TableView getNonPrimaryKeyTable() throws CompilationException {
    return this.nonPrimaryKeyTable;
  }

  public void setPrimaryKeysTable(TableView view) {
    this.primaryKeysTable = view;
  }

  public void setNonPrimaryKeyTable(TableView view) {
    this.nonPrimaryKeyTable = view;
  }

  /**
   * Turns a checked ClassNotFoundException into NoClassDefFoundError, so a missing EJB API fails
   * as an Error rather than a CompilationException.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
