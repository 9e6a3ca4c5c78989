/*
 * Builds the Java source of an entity home wrapper for one view, local or remote, of an entity
 * bean. The constructor records the generated class name on the descriptor and checks whether the
 * bean's no-arg constructor throws RemoteException. compileMethod picks a create, finder or
 * home-method compilation by name prefix, and compile writes the class after the methods are
 * compiled. currentFinder and finderCaches are shared state: a custom finder sets currentFinder
 * while it compiles, getFinderCacheVariable records a cache against it, and appendFinderCaches
 * emits every recorded cache near the end of compile. The finished home then adds itself to the
 * compilation's class list.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.FinderMethod;
import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Generates the home wrapper of an entity bean for the view of its bean compilation: the create,
 * finder and home methods of the home interface, and what the entity home bases leave to it
 * (bean instances, the wrapper for a key, key comparison, existence checks). Locking mode 4 uses
 * the plain entity homes, every other mode the homes that pool wrappers per key.
 */
public class EntityHomeCompilation extends HomeCompilation
{
  public EntityBeanCompilation beanCompilation;
  public EntityBeanDescriptor descriptor;
  /**
   * The bean class's constructor throws RemoteException, so the persistence manager declares it
   * too and the home's createInstance wraps it.
   */
  public boolean constructorHasRemoteException;

  /**
   * The finder being compiled, set only for custom CMP finders and reset after each compileMethod,
   * so a cache requested at any other time gets timeout 0.
   */
  private FinderMethod currentFinder;
  /**
   * Entries are {variable name, timeout in milliseconds as a Long} in request order; the list
   * index is the variable's suffix.
   */
  private List finderCaches = new ArrayList();

  public EntityHomeCompilation(EntityBeanCompilation beanCompilation)
  {
    // The interface compiled is the local or the remote home, following the bean compilation's
    // view.
    super(beanCompilation, "EntityHomeWrapper", beanCompilation.local ? beanCompilation.descriptor.getLocalHome() : beanCompilation.descriptor.getHome());

    this.beanCompilation = beanCompilation;
    this.descriptor = beanCompilation.descriptor;

    if(beanCompilation.local)
      descriptor.setLocalHomeWrapperClassName(getName());
    else
      descriptor.setHomeWrapperClassName(getName());

    try
    {
      // Without a public no-arg constructor getConstructor throws NoSuchMethodException, which is
      // ignored and leaves the flag false.
      Class[] exceptions = descriptor.getEJBClass().getConstructor(ClassUtils.CLASS_NOARGS).getExceptionTypes();

      for(int i = 0; i < exceptions.length; i++)
      {
        // Both directions of assignability count, so a declared Exception or IOException
        // (supertypes) sets the flag as well as RemoteException or a subclass of it.
        if(exceptions[i].isAssignableFrom(RemoteException.class) || RemoteException.class.isAssignableFrom(exceptions[i]))
          constructorHasRemoteException = true;
      }
    }
    catch(NoSuchMethodException e)
    {
    }
  }

  public BeanDescriptor getDescriptor()
  {
    return descriptor;
  }

  public void cleanSource()
  {
    resetSource();
  }

  /**
   * A map of cached results for the finder being compiled, dropped from after its cache-timeout.
   */
  public String getFinderCacheVariable()
  {
    // Example: with two caches already recorded the next variable is __finderCache2.
    String variable = "__finderCache" + finderCaches.size();

    // The long literal makes the product a long, turning the timeout into milliseconds; for
    // example 30 becomes 30000.
    finderCaches.add(new Object[] {variable, Long.valueOf(currentFinder == null ? 0 : currentFinder.getCacheTimeout() * 1000L)});

    return variable;
  }

  public MethodCompilation compileMethod(Method method)
    throws CompilationException
  {
    // Compiles for the bean compilation's own view; the overload lets a caller choose the view.
    return compileMethod(method, beanCompilation.local);
  }

  public MethodCompilation compileMethod(Method method, boolean local)
    throws CompilationException
  {
    // Methods declared by EJBHome or EJBLocalHome themselves get no compilation and yield null.
    if(method.getDeclaringClass() == javax.ejb.EJBHome.class || method.getDeclaringClass() == javax.ejb.EJBLocalHome.class)
      return null;

    String name = method.getName();
    MethodCompilation compilation;

    // Dispatch is by name prefix: create, find, and anything else as a home business method; for
    // example getTotal calls ejbHomeGetTotal.
    if(name.startsWith("create"))
    {
      Method beanMethod;

      try
      {
        // The bean method swaps only the first letter, so createLarge maps to ejbCreateLarge with
        // the same parameter types.
        beanMethod = descriptor.getEJBClass().getMethod("ejbC" + name.substring(1), method.getParameterTypes());
      }
      catch(NoSuchMethodException e)
      {
        throw new CompilationException("Bean implementation of " + method + " (public " + descriptor.getPrimaryKeyClassName() + " " + descriptor.getEJBClassName() + ".ejbC" + name.substring(1) + "(...)) not found");
      }

      compilation = new CreateEntityBeanMethodCompilation(beanCompilation.persistenceManagerCompilation, this, method, beanMethod, local);
    }
    else if(name.startsWith("find"))
    {
      // BMP finders call the bean's ejbFind method (findByName calls ejbFindByName). A CMP
      // findByPrimaryKey has no bean method, and other CMP finders are generated from a
      // FinderMethod.
      if(!descriptor.isContainerManaged())
        compilation = new FinderMethodCompilation(this, method, "ejbF" + name.substring(1), local);
      else if(name.equals("findByPrimaryKey"))
        compilation = new FinderMethodCompilation(this, method, null, local);
      else
      {
        // Set before the compilation is built and compiled, so a cache variable requested during
        // either step gets this finder's timeout.
        currentFinder = getFinder(method, local);
        compilation = new CustomFinderMethodCompilation(beanCompilation.persistenceManagerCompilation, this, descriptor, method, currentFinder, local);
      }
    }
    else
      compilation = new HomeMethodCompilation(this, method, "ejbHome" + Character.toUpperCase(name.charAt(0)) + name.substring(1), local);

    compilation.compile();
    // Cleared so that a later method does not take on this finder's cache timeout.
    currentFinder = null;

    return compilation;
  }

  /**
   * The finder-method of orion-ejb-jar.xml for the method, else one from its EJB-QL query (or,
   * without either, one selecting all entities).
   */
  private FinderMethod getFinder(Method method, boolean local)
  {
    List finders = descriptor.getFinderMethods();

    for(int i = 0; finders != null && i < finders.size(); i++)
    {
      FinderMethod finder = (FinderMethod)finders.get(i);

      // implies is passed 4 for the local view and 2 for the remote one; the first finder with a
      // positive result is marked used and returned.
      if(finder.getMethod() != null && finder.getMethod().implies(descriptor.getName(), method, local ? 4 : 2) > 0)
      {
        finder.setUsed(true);
        return finder;
      }
    }

    return FinderMethod.lookupEjbqlFinderMethod(descriptor, method, "", true);
  }

  public void compile()
    throws CompilationException
  {
    boolean local = beanCompilation.local;
    // Locking mode 4 selects the plain entity home base class and the instance-map lookup in
    // getWrapperByPK.
    boolean oldMode = descriptor.getLockingMode() == 4;
    String wrapper = beanCompilation.getName();

    // Methods are compiled before any source is written, for this home and for the remote home
    // wrapper if there is one.
    compileMethods();

    if(beanCompilation.remoteHomeWrapper != null)
      beanCompilation.remoteHomeWrapper.compileMethods();

    addDmsImports();

    source.append("import java.sql.*;\nimport java.util.*;\nimport java.rmi.RemoteException;\nimport javax.ejb.*;\nimport com.dorbevel.server.*;\nimport com.dorbevel.server.ejb.*;\n\n");
    // Example: a local view in locking mode 1 extends
    // com.dorbevel.server.ejb.LocalDBEntityEJBHome, and a remote view in mode 4 extends
    // RemoteEntityEJBHome.
    source.append("public class " + className + " extends com.dorbevel.server.ejb." + (local ? "Local" : "Remote") + (oldMode ? "" : "DB") + "EntityEJBHome implements " + interfaceClass.getName() + "\n{\n");

    ClassCompilation.addStaticInit(source);

    appendMethods();

    // The generated constructor names the bean and sets isRemote to the opposite of the local
    // flag.
    source.append("\npublic " + className + "() throws java.rmi.RemoteException\n{\n" +
                  "beanName = \"" + descriptor.getName() + "\";\n" +
                  "isRemote = " + !local + ";\n" +
                  "}\n\n");

    // These write the members the entity home base classes leave open; getWrapperByPK and
    // findExistingEntity are typed with the bean compilation's wrapper class.
    appendInstanceMethods();
    appendKeyMethods();
    appendGetWrapperByPKMethod(oldMode, wrapper);
    appendExistenceMethods(wrapper);

    source.append("public EJBObject getEJBObject(Object primaryKey) throws EJBException, FinderException, java.rmi.RemoteException\n{\n");
    // A local home has no remote object to give, so its getEJBObject always throws; a remote home
    // casts the key and calls the generated findByPrimaryKey.
    if(local)
      source.append("throw new EJBException(\"Entity '" + descriptor.getName() + "' has no remote view here\");\n");
    else
      source.append("return findByPrimaryKey((" + descriptor.getPrimaryKeyClassName() + ")primaryKey);\n");
    source.append("}\n\n");

    source.append("public void remove(Object primaryKey) throws javax.ejb.RemoveException" + (local ? "" : ", java.rmi.RemoteException") + "\n{\n" +
                  wrapper + " wrapper;\n");
    // The local remove does not declare RemoteException, so the lookup is wrapped by
    // convertRemoteException.
    if(local)
      source.append(ClassCompilation.convertRemoteException("wrapper = (" + wrapper + ")getWrapperByPK(ThreadState.getCurrentState().transaction, primaryKey)"));
    else
      source.append("wrapper = (" + wrapper + ")getWrapperByPK(ThreadState.getCurrentState().transaction, primaryKey);\n");
    // A null wrapper, which a null key produces, becomes RemoveException; otherwise the removal
    // goes through the wrapper's own remove.
    source.append("if(wrapper == null) throw new javax.ejb.RemoveException(\"No such entity: \" + primaryKey);\n" +
                  "wrapper.remove();\n" +
                  "}\n\n");

    // Runs after all methods are compiled and appended, so every cache variable requested by them
    // gets a field here.
    appendFinderCaches();
    appendFieldPersistenceManagers();

    if(beanCompilation.remoteHomeWrapper != null)
    {
      // The remote home wrapper is created on first request and then kept in __remoteHome.
      source.append(beanCompilation.remoteHomeWrapper.getName() + " __remoteHome;\n\n" +
                    "public EJBHome __getRemoteHome()\n{\n" +
                    "if(__remoteHome == null)\n\t__remoteHome = new " + beanCompilation.remoteHomeWrapper.getName() + "(this);\n" +
                    "return __remoteHome;\n" +
                    "}\n\n");
    }

    source.append("}\n");

    beanCompilation.compilation.classes.add(this);
  }

  /**
   * The bean instances of the pool: a new one (the persistence manager for CMP), and the reset of
   * a pooled one's container-managed fields before it serves another entity.
   */
  private void appendInstanceMethods()
  {
    String instanceClass = beanCompilation.getCMPClassName();

    source.append("protected EntityBean createInstance()\n{\n");
    // Wrapped in EJBException because the generated createInstance declares no checked exception.
    if(constructorHasRemoteException)
      source.append("try\n{\nreturn new " + instanceClass + "();\n}\ncatch(java.rmi.RemoteException e)\n{\nthrow new EJBException(e);\n}\n");
    else
      source.append("return new " + instanceClass + "();\n");
    source.append("}\n\n");

    source.append("protected void resetState(EntityBean object)\n{\n");
    // Only CMP beans have container-managed fields to reset; for BMP the generated resetState is
    // empty.
    if(descriptor.isContainerManaged())
      beanCompilation.appendFieldReset(source, "((" + instanceClass + ")object)");
    source.append("}\n\n");

    // The wrapper is always of this compilation's class and is built with true as its second
    // argument, whatever isLocalInterface says.
    source.append("public EntityEJBObject createBeanWrapperInstance(DorbevelEntityContext context, boolean isLocalInterface)\n{\n" +
                  "return new " + beanCompilation.getName() + "(context, true, this);\n" +
                  "}\n\n");

    // A home without create methods still makes its view's wrapper for a context of the other view
    if(!beanCompilation.doneNewCreate)
      source.append("public AbstractEJBObject newCreate(AbstractEJBContext _ctx, com.dorbevel.security.User _user)\n{\n" +
                    "EntityEJBObject wrapper = createBeanWrapperInstance((DorbevelEntityContext)_ctx, true);\n" +
                    "try\n{\nwrapper.setPK_X(((EntityEJBObject)_ctx." + (beanCompilation.local ? "remote" : "local") + "Wrapper).getPrimaryKey_X());\n}\n" +
                    "catch(java.rmi.RemoteException e)\n{\nthrow new EJBException(e);\n}\n" +
                    "return wrapper;\n}\n\n");
  }

  /**
   * Keys are compared by equals; a wrapper stands for its key, so the instance cache can be asked
   * with either.
   */
  private void appendKeyMethods()
  {
    // __key turns a wrapper into its primary key and leaves other objects as they are. A
    // RemoteException gives null, which equals treats as unequal unless both arguments are the
    // same reference, and hashCode maps to 0.
    source.append("private static Object __key(Object object)\n{\n" +
                  "try\n{\n" +
                  "return object instanceof EntityEJBObject ? ((EntityEJBObject)object).getPrimaryKey_X() : object;\n" +
                  "}\n" +
                  "catch(java.rmi.RemoteException e)\n{\nreturn null;\n}\n" +
                  "}\n\n" +
                  "public boolean equals(Object key1, Object key2)\n{\n" +
                  "if(key1 == key2) return true;\n" +
                  "key1 = __key(key1);\n" +
                  "return key1 != null && key1.equals(__key(key2));\n" +
                  "}\n\n" +
                  "public int hashCode(Object key)\n{\n" +
                  "key = __key(key);\n" +
                  "return key == null ? 0 : key.hashCode();\n" +
                  "}\n\n");
  }

  /**
   * The wrapper for a key. A wrapper already registered with the transaction is reused. In
   * locking mode 4 the cached instance is returned; otherwise a wrapper comes from the key's pool.
   * A new wrapper is lazy: it has only its key, and gets a bean instance (activated, its state
   * loaded) on first use, as generated reActivate/reActivateNew do.
   */
  private void appendGetWrapperByPKMethod(boolean oldMode, String wrapper)
  {
    // A null key yields null, and a wrapper already cached by the transaction is returned before
    // any lookup.
    source.append("public AbstractEJBObject getWrapperByPK(ApplicationServerTransaction transaction, Object primaryKey) throws java.rmi.RemoteException\n{\n" +
                  "if(primaryKey == null) return null;\n" +
                  "if(transaction != null)\n{\n" +
                  "AbstractEJBObject cached = transaction.getCachedEntityObject(\"" + wrapper + "\", primaryKey);\n" +
                  "if(cached != null) return cached;\n" +
                  "}\n" +
                  wrapper + " wrapper;\n");

    if(oldMode)
    {
      // The instances map is read under its own lock. A key with no entry gets a new lazy wrapper
      // with a fresh context, which this code does not put into the map.
      source.append("synchronized(instances)\n{\n" +
                    "wrapper = (" + wrapper + ")instances.get(primaryKey);\n" +
                    "}\n" +
                    "if(wrapper == null)\n{\n" +
                    "wrapper = new " + wrapper + "(new DorbevelEntityContext(this, null), false, this);\n" +
                    "wrapper.setPK_X(primaryKey);\n" +
                    "wrapper.setLazy(true);\n" +
                    "}\n");
    }
    else
    {
      // getWrapperInstance takes the key's pooled wrapper, waiting up to the descriptor's call
      // timeout, which is emitted as a long literal. needToActivate is cleared because the bean is
      // activated later through reActivateNew when object is null.
      source.append("wrapper = (" + wrapper + ")getWrapperInstance(primaryKey, " + descriptor.getCallTimeout() + "l, true);\n" +
                    "wrapper.needToActivate = false;\n" +
                    "if(" + getKeyUnsetExpression("wrapper") + ")\n{\n" +
                    "wrapper.setPK_X(primaryKey);\n" +
                    "if(wrapper.context.canBeReleased)\n{\n" +
                    "wrapper.context." + (beanCompilation.local ? "local" : "remote") + "Wrapper = null;\n" +
                    "wrapper.object = null;\n" +
                    "releaseContextInstance(wrapper.context);\n" +
                    "wrapper.setLazy(true);\n" +
                    "}\n" +
                    "}\n");
    }

    // getLazyInstance uses the current thread's transaction, so it shares the transaction cache
    // lookup above.
    source.append("return wrapper;\n" +
                  "}\n\n" +
                  "public AbstractEJBObject getLazyInstance(Object primaryKey) throws java.rmi.RemoteException\n{\n" +
                  "return getWrapperByPK(ThreadState.getCurrentState().transaction, primaryKey);\n" +
                  "}\n\n");
  }

  /**
   * True while the wrapper has not been given a key.
   */
  private String getKeyUnsetExpression(String wrapper)
  {
    // BMP beans, single-field keys and automatic identity keep the key in primaryKey. A compound
    // CMP key counts as unset while every key property field still holds its type's default value;
    // the tests are joined with &&, and a key class without property fields gives true.
    if(!descriptor.isContainerManaged() || descriptor.getPrimaryKeyField() != null || descriptor.isAutomaticIdentity())
      return wrapper + ".primaryKey == null";

    StringBuffer expression = new StringBuffer();

    for(Iterator iterator = descriptor.getPrimaryKey().getPropertyFields().iterator(); iterator.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField)iterator.next();

      expression.append(expression.length() > 0 ? " && " : "").append(wrapper + ".__" + field.getName() + " == " + ClassUtils.getDefaultValue(field.getType()));
    }

    return expression.length() == 0 ? "true" : expression.toString();
  }

  /**
   * ifEntityExist checks the table for a key (CMP findByPrimaryKey); findExistingEntity activates
   * a wrapper's bean for its key and loads it, failing with ObjectNotFoundException when the
   * entity is gone.
   */
  private void appendExistenceMethods(String wrapper)
    throws CompilationException
  {
    if(descriptor.isContainerManaged())
    {
      // With automatic identity the key is cast to the identity field's type rather than to the
      // declared key class.
      String keyClass = descriptor.isAutomaticIdentity() ? descriptor.getPrimaryKey().getType().getName() : descriptor.getPrimaryKeyClassName();
      TableIteration iteration = new TableIteration();

      source.append("public boolean ifEntityExist(Object key) throws java.rmi.RemoteException\n{\n" +
                    "ApplicationServerTransaction transaction = ThreadState.getCurrentState().transaction;\n" +
                    "DataSourceConnection connection = transaction == null ? dataSourceContainer.getConnection() : transaction.getConnection(dataSourceContainer);\n" +
                    "try\n{\n" +
                    "PreparedStatement statement = connection.getCustomStatement(\"");
      source.append(beanCompilation.persistenceManagerCompilation.table.getPreparedSelectStatementOld(true), true);
      source.append("\");\n");

      // A simple key is bound as one parameter after conversion from the key class to the field's
      // type; a compound key binds each property field read from the key object.
      if(descriptor.getPrimaryKeyField() != null || descriptor.isAutomaticIdentity())
      {
        ContainerManagedField key = descriptor.getPrimaryKey();
        Class keyType = descriptor.isAutomaticIdentity() ? key.getType() : descriptor.getPrimaryKeyClass();

        beanCompilation.persistenceManagerCompilation.table.appendPreparedSet(source, true, "statement", key.getType(), iteration, ClassUtils.getConvertSource("((" + keyClass + ")key)", keyType, key.getType()), key, "null", true);
      }
      else
      {
        for(Iterator iterator = descriptor.getPrimaryKey().getPropertyFields().iterator(); iterator.hasNext(); )
        {
          ContainerManagedField field = (ContainerManagedField)iterator.next();

          beanCompilation.persistenceManagerCompilation.table.appendPreparedSet(source, true, "statement", field.getType(), iteration, "((" + keyClass + ")key)." + field.getName(), field, "null", true);
        }
      }

      // A row means the entity exists. On SQLException a connection taken outside a transaction is
      // closed with true and set to null so that finally does not release it as well; a
      // transaction's connection is left to the transaction.
      source.append("ResultSet set = statement.executeQuery();\n" +
                    "boolean exists = set.next();\n" +
                    "set.close();\n" +
                    "return exists;\n" +
                    "}\n" +
                    "catch(SQLException e)\n{\n" +
                    "if(transaction == null)\n{\nconnection.close(true);\nconnection = null;\n}\n" +
                    "throw new com.dorbevel.server.rmi.OrionRemoteException(\"Database error: \" + e.getMessage(), e);\n" +
                    "}\n" +
                    "finally\n{\n" +
                    "if(transaction == null && connection != null) connection.release();\n" +
                    "}\n" +
                    "}\n\n");
    }

    source.append("public void findExistingEntity(" + wrapper + " wrapper, ApplicationServerTransaction transaction) throws FinderException\n{\n" +
                  "try\n{\n");
    // The wrapper gets its bean instance before loadState; both missing-entity exceptions become
    // ObjectNotFoundException, other checked ones FinderException, and runtime exceptions pass
    // through.
    beanCompilation.appendObjectInit(source, "wrapper");
    source.append("wrapper.loadState(transaction);\n" +
                  "}\n" +
                  "catch(NoSuchEntityException e)\n{\nthrow new ObjectNotFoundException(\"No such entity: \" + wrapper.getPrimaryKey());\n}\n" +
                  "catch(java.rmi.NoSuchObjectException e)\n{\nthrow new ObjectNotFoundException(\"No such entity: \" + wrapper.getPrimaryKey());\n}\n" +
                  "catch(RuntimeException e)\n{\nthrow e;\n}\n" +
                  "catch(Exception e)\n{\nthrow new FinderException(\"Error loading \" + wrapper.getPrimaryKey() + \": \" + e);\n}\n" +
                  "}\n\n");
  }

  /**
   * The result maps of the cached finders and the housekeeping that drops entries unused for the
   * finder's cache-timeout.
   */
  private void appendFinderCaches()
  {
    // With no cache recorded, neither the maps nor the removeUnusedCache override are generated.
    if(finderCaches.isEmpty())
      return;

    // The removeUnusedCache override is built in a second buffer beside the map fields and
    // appended after all of them.
    StringBuffer removal = new StringBuffer("public void removeUnusedCache(boolean all)\n{\n" +
                                            "super.removeUnusedCache(all);\n" +
                                            "long now = getCurrentTime();\n");

    for(int i = 0; i < finderCaches.size(); i++)
    {
      Object[] cache = (Object[])finderCaches.get(i);

      source.append("java.util.Map " + cache[0] + " = new java.util.HashMap();\n");
      // Each map is locked while it is scanned. An entry goes when all is true or when it was last
      // used longer ago than the timeout; with 30000, an entry unused for 31 seconds is removed,
      // and with 0 almost any entry is.
      removal.append("synchronized(" + cache[0] + ")\n{\n" +
                     "for(Iterator iterator = " + cache[0] + ".values().iterator(); iterator.hasNext(); )\n{\n" +
                     "if(all || now - ((FinderCache)iterator.next()).lastUsed > " + cache[1] + "l) iterator.remove();\n" +
                     "}\n" +
                     "}\n");
    }

    source.append("\n").append(removal.append("}\n\n").toString());
  }

  /**
   * The field persistence managers the generated code refers to (see
   * EntityBeanCompilation.getFieldPersistenceManagerReference), set from the descriptor's fields
   * when the home gets its descriptor. The names are ':'-separated field paths.
   */
  private void appendFieldPersistenceManagers()
  {
    Map managers = beanCompilation.fieldPersistenceManagers;

    // With no referenced managers, neither the static fields nor the setBeanDescriptor override
    // are emitted.
    if(managers == null || managers.isEmpty())
      return;

    StringBuffer init = new StringBuffer("public void setBeanDescriptor(com.dorbevel.server.ejb.deployment.BeanDescriptor descriptor)\n{\n" +
                                         "super.setBeanDescriptor(descriptor);\n" +
                                         "com.dorbevel.server.ejb.deployment.EntityBeanDescriptor entity = (com.dorbevel.server.ejb.deployment.EntityBeanDescriptor)descriptor;\n" +
                                         "try\n{\n");

    for(Iterator iterator = managers.entrySet().iterator(); iterator.hasNext(); )
    {
      Map.Entry entry = (Map.Entry)iterator.next();
      // Example: key address:city with value v yields v =
      // entity.getContainerManagedField("address",
      // entity).getPropertyField("city").getPersistenceManager().
      StringTokenizer path = new StringTokenizer((String)entry.getKey(), ":");

      // The managers are static, so every instance of the generated home shares them; they are
      // assigned in setBeanDescriptor after the super call.
      source.append("static FieldPersistenceManager " + entry.getValue() + ";\n");
      init.append(entry.getValue() + " = entity.getContainerManagedField(\"" + path.nextToken() + "\", entity)");
      while(path.hasMoreTokens())
        init.append(".getPropertyField(\"" + path.nextToken() + "\")");
      init.append(".getPersistenceManager();\n");
    }

    // Any failure while resolving a path becomes an EJBException naming the bean.
    init.append("}\n" +
                "catch(Exception e)\n{\n" +
                "throw new EJBException(\"Field persistence manager of " + descriptor.getName() + ": \" + e);\n" +
                "}\n" +
                "}\n\n");

    source.append("\n").append(init.toString());
  }

  /**
   * A home business method: the bean's ejbHome<Name> runs on a pooled instance that serves no
   * entity.
   */
  static class HomeMethodCompilation extends BeanMethodCompilation
  {
    HomeMethodCompilation(EntityHomeCompilation home, Method method, String beanMethod, boolean local)
      throws CompilationException
    {
      super(home, home.descriptor, method, true, false, beanMethod, local);

      synced = false;
      // The bean is called through the pooled context's object, cast to the bean class.
      setInvocationTarget("((" + home.descriptor.getEJBClassName() + ")context.object)");
    }

    public void compile()
      throws CompilationException
    {
      addMethodWrapperStart();
      addTransactionWrapperStart(true);
      // The context serves only this call and goes back to the pool in finally, also when the
      // invocation throws, inside the transaction wrapper.
      source.append("DorbevelEntityContext context = get" + (local ? "Local" : "") + "ContextInstance(thread);\n" +
                    "try\n{\n");
      addEJBInvocation(false);
      source.append("}\nfinally\n{\nreleaseContextInstance(context);\n}\n");
      addTransactionWrapperEnd(true);
      addMethodWrapperEnd();
    }
  }
}
