/*
 * Generates the Java source of an entity bean home's create method, appending it to the inherited
 * source buffer. The constructor checks the home create method and its bean counterpart and works
 * out the name suffix. compile() then emits code that does the following in order: it builds a
 * wrapper and calls the bean's create method, and it derives the primary key. It registers the
 * wrapper in the instance cache, with duplicate detection, and selects or inserts the row for
 * container-managed beans. It calls the matching ejbPostCreate and enlists the entity in the
 * current transaction. The DMS helpers read postCreatePE, which compile() assigns just before
 * calling them, and beanExceptions is filled lazily during compile().
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

import java.lang.reflect.Method;
import java.util.Iterator;
import java.util.List;

public class CreateEntityBeanMethodCompilation extends BeanMethodCompilation
{
  /**
   * Bean-class method whose call the generated code makes on response.object; its return type and
   * declared exceptions are checked and reused.
   */
  Method beanMethod;
  EntityHomeCompilation home;
  Class[] exceptions;
  /**
   * Filled lazily in compile() from beanMethod; these types decide which caught throwables leave
   * the transaction alone.
   */
  Class[] beanExceptions;
  /**
   * Part of the home method name after "create", used to find the matching ejbPostCreate; for
   * example "createByName" gives "ByName", and plain "create" gives the empty literal.
   */
  String nameSuffix;
  PersistenceManagerCompilation persistenceManager;
  /**
   * Name of the generated phase-event variable; it stays null until compile() sets it right before
   * the DMS helpers use it, otherwise they would emit the text "null".
   */
  String postCreatePE = null;

  public CreateEntityBeanMethodCompilation(PersistenceManagerCompilation persistenceManager, EntityHomeCompilation home, Method method, Method beanMethod, boolean local) throws CompilationException
  {
    super(home, home.beanCompilation.getDescriptor(), method, true, true, null, local);
    this.persistenceManager = persistenceManager;
    this.home = home;
    this.beanMethod = beanMethod;
    synced = false;

    // Assumes the name begins with "create"; a shorter name would make substring throw. For
    // "createWithId" (length 12) the suffix is "WithId".
    if(method.getName().length() != "create".length())
      this.nameSuffix = method.getName().substring("create".length());
    else this.nameSuffix = "";

    exceptions = method.getExceptionTypes();
    boolean remoteSet = false;
    boolean createSet = false;
    for(int i = 0; i < exceptions.length; i++)
    {
      // isAssignableFrom accepts a declared RemoteException or any supertype of it, such as
      // Exception. The class is looked up once and cached in the static field.
      if(exceptions[i].isAssignableFrom(remoteExceptionClass != null ? remoteExceptionClass : (remoteExceptionClass = classForName("java.rmi.RemoteException"))))
        remoteSet = true;
      if(exceptions[i].isAssignableFrom(createExceptionClass != null ? createExceptionClass : (createExceptionClass = classForName("javax.ejb.CreateException"))))
        createSet = true;
    }
    // Only remote homes must declare RemoteException; local create methods are exempt.
    if(!remoteSet && !local)
      throw new CompilationException("Method " + method + " in class " + method.getDeclaringClass().getName() + " must throw java.rmi.RemoteException");
    if(!createSet)
      throw new CompilationException("Method " + method + " in class " + method.getDeclaringClass().getName() + " must throw javax.ejb.CreateException");
    // The comparison is by identity, so the method must return exactly the local or remote
    // interface, not a subtype.
    if(method.getReturnType() != (isLocal() ? home.beanCompilation.descriptor.getLocal() : home.beanCompilation.descriptor.getRemote()))
      throw new CompilationException("Method " + method + " doesnt return a " + (isLocal() ? home.beanCompilation.descriptor.getLocalName() : home.beanCompilation.descriptor.getRemoteName()));
    // The bean method must return exactly the primary key class; Object is accepted only when the
    // descriptor uses automatic identity.
    if(beanMethod.getReturnType() != home.beanCompilation.descriptor.getPrimaryKeyClass()
    && (!home.beanCompilation.descriptor.isAutomaticIdentity() || beanMethod.getReturnType() != (objectClass != null ? objectClass : (objectClass = classForName("java.lang.Object")))))
      throw new CompilationException("Method " + beanMethod + " doesnt return a " + home.beanCompilation.descriptor.getPrimaryKeyClassName());
  }

  /**
   * Opens a try block that addEjbPostCreateDmsEnd closes with a finally, so the two must be called
   * as a pair around the post-create call. The generated code creates the phase event only while
   * its variable is null, then starts timing into pctoken.
   */
  protected void addEjbPostCreateDmsStart()
  {
    source.append("// DMS begins\n");
    source.append("long pctoken = 0;\n");
    source.append("try {\n");
    source.append("if (ApplicationServer.DMS_GATE) {\n");
    source.append("if (" + postCreatePE + " == null) {\n");
    source.append("NounIntf subNoun = (NounIntf) ApplicationServer.nounFactory().create(" +
                  dmsMethodVar + "_noun, \"ejbPostCreate\", \"oc4j_ejb_method_postCreate\");\n");
    source.append(postCreatePE + "= (PhaseEventIntf) ApplicationServer.phaseEventFactory().create(subNoun, \"ejbPostCreate\", \"ejbPostCreate\");\n");
    source.append(postCreatePE + ".deriveMetric(SensorIntf.all);\n");
    source.append("}\n");
    source.append("pctoken = " + postCreatePE + ".start();\n");
    source.append("}\n");
    source.append("// DMS ends\n");
  }

  /**
   * Closes the try opened by addEjbPostCreateDmsStart and stops the phase event with the token
   * from the start.
   */
  protected void addEjbPostCreateDmsEnd()
  {
    source.append("// DMS begins\n");
    source.append("} finally {\n");
    source.append("if (ApplicationServer.DMS_GATE) {\n");
    source.append(postCreatePE + ".stop(pctoken);\n");
    source.append("}\n");
    source.append("}\n");
    source.append("// DMS ends\n");
  }

  /**
   * Returns a source expression, not a value: with exclusive write access it is the constant true,
   * otherwise it tests the generated _tx variable.
   */
  public String getInTransactionOrExlusiveBoolean()
  {
    if(home.beanCompilation.descriptor.hasExclusiveWriteAccess())
      return "true";
    else
      return "_tx != null";
  }

  public void compile() throws CompilationException
  {
    // A locking mode of 4 selects generated code that guards the shared instances map with
    // synchronized blocks; other modes use the get/add/removeWrapperInstance calls instead.
    boolean oldMode = home.descriptor.getLockingMode() == 4;
    boolean pessi = home.descriptor.getLockingMode() == 1;
    EntityBeanDescriptor descriptor = home.beanCompilation.descriptor;

    // The flag lives on the bean compilation and is shared by every create method of the bean, so
    // newCreate is emitted only once.
    if(!home.beanCompilation.doneNewCreate)
    {
      home.beanCompilation.doneNewCreate = true;
      source.append("public synchronized AbstractEJBObject newCreate (AbstractEJBContext _ctx, com.dorbevel.security.User _user) {\n");
      source.append("  EntityEJBObject xx = createBeanWrapperInstance((DorbevelEntityContext)_ctx, true);\n");
      source.append("try {\n");
      // A local create copies the key from the remote wrapper and a remote create copies it from
      // the local one. Any exception from the copy is swallowed, and the new wrapper is still
      // returned.
      if(this.local)
        source.append("  xx.setPK_X(((EntityEJBObject)_ctx.remoteWrapper).getPrimaryKey_X());\n");
      else
        source.append("  xx.setPK_X(((EntityEJBObject)_ctx.localWrapper).getPrimaryKey_X());\n");
      source.append("}\ncatch(Exception e) {\n}\n");
      source.append("return xx;\n");
      source.append("}\n\n");
    }

    // Embeds the select and insert SQL as comments in the generated source.
    if(home.beanCompilation.descriptor.isContainerManaged())
    {
      source.append("/*");
      source.append(home.beanCompilation.persistenceManagerCompilation.table.getPreparedSelectStatement(true, null), true);
      source.append("*/\n");
      source.append("/*");
      source.append(home.beanCompilation.persistenceManagerCompilation.table.getPreparedInsertStatement(true), true);
      source.append("*/\n");
    }

    // These opening wrappers must be matched by addTransactionWrapperEnd and addMethodWrapperEnd
    // at the end of compile(), in reverse order.
    addMethodWrapperStart();
    addTransactionWrapperStart(true);

    if(home.beanCompilation.descriptor.isContainerManaged())
    {
      // Outside a transaction the connection comes from the data-source container; inside one it
      // comes from the transaction, so later code closes it only when thread.transaction is null.
      source.append("DataSourceConnection connection = " +
                    "thread.transaction == null ? dataSourceContainer.get" + (isLocal() ? "Local" : "") + "Connection()" + " : " +
                    "thread.transaction.get" + (isLocal() ? "Local" : "") + "Connection(this.dataSourceContainer);\n" +
                    "\n");
    }

    Class beanClass = home.beanCompilation.descriptor.getEJBClass();
    source.append("try\n" + "{\n");
    source.append("DorbevelEntityContext context = getContextInstance(thread);\n");
    source.append("response = (" + home.beanCompilation.getName() + ") createBeanWrapperInstance(context, true);\n");
    source.append("response.startCall" + (isLocal() ? "Local" : "") + "(thread, " + this.descriptor.getCallTimeout() + "l, true);\n");
    source.append("response.transaction = thread.transaction;\n");
    // The context's wrapper reference is cleared while the bean's create method runs and restored
    // in the finally emitted below, even if the call throws.
    if(local) source.append("context.localWrapper = null;\n");
    else source.append("context.remoteWrapper = null;\n");
    source.append("\n");

    source.append("");
    // For bean-managed persistence the primary key is whatever the bean's create method returns.
    if(!descriptor.isContainerManaged())
    {
      source.append(descriptor.getPrimaryKeyClassName());
      source.append(" primaryKey;\n");
    }
    addClientInvocationDmsStart();
    source.append("try\n{\n" + (!descriptor.isContainerManaged() ? "primaryKey = " : "") + "response.object." + beanMethod.getName() + "(");
    appendArgs(source);
    source.append(");\n}\n" +
                  "finally\n" +
                  "{\n");

    if(local) source.append("context.localWrapper = response;\n");
    else source.append("context.remoteWrapper = response;\n");
    source.append("}\n\n");
    addClientInvocationDmsEnd();

    // The key source depends on the descriptor. A bean-managed bean uses the returned key, and a
    // single key field is converted from the bean's field. A compound key copies each property
    // field into response.__name, and automatic identity takes the next generator value boxed as a
    // Long.
    if(!descriptor.isContainerManaged())
      source.append("response.primaryKey = primaryKey;\n");
    else if(descriptor.getPrimaryKeyField() != null)
    {
      source.append("response.primaryKey = " + ClassUtils.getConvertSource("response.object." + descriptor.getPrimaryKeyField(), descriptor.getPrimaryKey().getType(), descriptor.getPrimaryKeyClass()) + ";\n");
    }
    else if(!descriptor.isAutomaticIdentity())
    {
      Iterator iterator = home.beanCompilation.descriptor.getPrimaryKey().getPropertyFields().iterator();
      while(iterator.hasNext())
      {
        ContainerManagedField field = (ContainerManagedField)iterator.next();
        source.append("response.__" + field.getName() + " = response.object." + field.getName() + ";\n");
      }
    }
    else
      source.append("response.primaryKey = new java.lang.Long(this.getIdentityGenerator().getNext());\n");
    // wasCreatedOK and imIt drive the cleanup in the later finally. The wrapper is removed from
    // the cache only when this call registered it (imIt) and creation did not succeed.
    source.append("boolean wasCreatedOK = false;\n" +
                  "boolean imIt = false;\n");
    if(!home.beanCompilation.descriptor.isContainerManaged())
      source.append("if(response.primaryKey == null) throw new EJBException(\"ejbCreate() returned null\");\n");


    // The generated loop looks up an existing wrapper for the key. If none is found, it registers
    // response and breaks; if a live one is found, it records a DuplicateKeyException and breaks.
    // It repeats only when the found entry turns out stale or expired and is dropped.
    source.append("try\n" +
                  "{\n" +
                  "while(!imIt)\n" +
                  "{\n" +
                  "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"In while(!imIt)\\n\");\n" +
                  home.beanCompilation.getName() + " other;\n");

                  if(oldMode)
  source.append("synchronized(instances)\n" +
                "{\n" +
                "other = (" + home.beanCompilation.getName() + ")instances.get(response);\n");
    else
  source.append("other = (" + home.beanCompilation.getName() + ")getWrapperInstance(response.getPrimaryKey(), " + this.descriptor.getCallTimeout() + "l, false);\n");
  source.append("if(other == null)\n" +
                "{\n" +
                "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"In (other == null) case\\n\");\n");
                if(oldMode)
  source.append("addInstance(response);\n");
                else
  source.append("addWrapperInstance(response.getPrimaryKey(), response);\n");
  source.append("imIt = true;\n" +
                "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Breaking out of the while loop after adding\\n\");\n" +
                "break;\n" +
                "}\n");
                if(oldMode)
  source.append("}\n");
  source.append("\n" +
                "if(other != null)\n" +
                "{\n" +
                "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"In (other != null) case\\n\");\n");

                // In lock mode 4 the found wrapper is locked with startCall and re-checked in the
                // map. If the map no longer holds it, the call is ended and other is set to null
                // so the finally does not end it twice, and the loop tries again.
                if(oldMode)
  source.append("boolean otherReentrant = other.startCall" + (isLocal() ? "Local" : "") + "(thread, 90000l, true);\n" +
                "try\n" +
                "{\n" +
                "synchronized(instances)\n" +
                "{\n" +
                "if(instances.get(other) != other)\n" +
                "{\n" +
                "other.endCall" + (isLocal() ? "Local" : "") + "(otherReentrant);\n" +
                "other = null;\n" +
                "}\n" +
                "else\n" +

                "{\n");

    // Only with exclusive write access and a positive validity timeout, an expired cached entry is
    // evicted and the loop retries instead of reporting a duplicate.
    if(home.descriptor.hasExclusiveWriteAccess() && home.descriptor.getValidityTimeout() > 0)
  source.append("if(other.validityCheck < other.getCurrentTime())\n" +
                "{\n" +
                "other.removeFromCache" + (local ? "Local" : "") + "(false, false);\n" +
                "}\n" +
                "else\n" +
                "{\n");

    source.append("response.releaseContext(false);\n" +
                  "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"throwing Duplicate exception :C1\");\n" +
                  "methodException = new DuplicateKeyException(\"Entity already exists\");\n" +
                  "methodException.printStackTrace(System.out);\n" +
                  "break;\n" +
                  "}\n");
    if(home.descriptor.hasExclusiveWriteAccess() && home.descriptor.getValidityTimeout() > 0)
  source.append("}\n");

    if(oldMode)
  source.append("}\n" +
                "}\n" +
                "finally\n" +
                "{\n" +
                "if(other != null) other.endCall" + (isLocal() ? "Local" : "") + "(otherReentrant);\n" +
                "}\n" +
                "}\n" +
                "}\n");
    else
  source.append("}\n");

  // Database work and wasCreatedOK are emitted only for the case where no duplicate was found.
  source.append("if(methodException == null)\n" +
                "{\n" +
                "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"In (methodException == null) case\\n\");\n");
    if(home.beanCompilation.descriptor.isContainerManaged())
    {
      // With select-before-insert, a row already present for the key becomes a
      // DuplicateKeyException. The statement text differs depending on whether a transaction is
      // active.
      if(home.beanCompilation.descriptor.getDoSelectBeforeInsert())
      {
        source.append("Flag findStatementCached = new Flag(false);\n" +
                      " PreparedStatement findStatement = null;\n" +
                      "if(thread.transaction == null)\n" +
                      "findStatement = connection.getCustomStatement(findStatementCached,\"");
        source.append(home.beanCompilation.persistenceManagerCompilation.table.getPreparedSelectStatementOld(true), true);
        source.append("\");\n" +
                      "else\n" +
                      "findStatement = connection.getCustomStatement(findStatementCached,\"");
        source.append(home.beanCompilation.persistenceManagerCompilation.table.getPreparedSelectStatement(true, "findStatement"), true);
        // setQueryTimeout takes seconds, so the call timeout is divided by 1000; for example 30000
        // gives 30, and anything under 1000 truncates to 0.
        if(!oldMode)
          source.append("if(com.dorbevel.server.ApplicationServer.QUERY_TIMEOUT) findStatement.setQueryTimeout(" + (descriptor.getCallTimeout() / 1000) + ");\n");
        TableIteration tableIteration = new TableIteration();
        // A compound key binds each property field straight from the bean object. Otherwise the
        // single key column is bound from response.primaryKey, converted to the field's type.
        if((home.beanCompilation.descriptor.getPrimaryKeyField() == null) && !home.beanCompilation.descriptor.isAutomaticIdentity())
        {
          Iterator iterator = home.beanCompilation.getEntityBeanDescriptor().getPrimaryKey().getPropertyFields().iterator();
          while(iterator.hasNext())
          {
            ContainerManagedField field = (ContainerManagedField)iterator.next();
            persistenceManager.table.appendPreparedSet(source, true, "findStatement", field.getType(), tableIteration, "response.object." + field.getName(), field, "context", true);
          }
        }
        else
        {
          ContainerManagedField field = home.beanCompilation.descriptor.getPrimaryKey();
          home.beanCompilation.persistenceManagerCompilation.table.appendPreparedSet(source, true, "findStatement", field.getType(), tableIteration, ClassUtils.getConvertSource("response.primaryKey", descriptor.getPrimaryKeyClass(), field.getType()), field, "context", true);
        }
        source.append("debug(\"about to select ... \" + response.getPrimaryKey());\n");
        source.append("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"executing select\\n\");\n" +
                      "java.sql.ResultSet set = findStatement.executeQuery();\n" +
                      "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Done ...\\n\");\n" +
                      "if(set.next())\n" +
                      "{\n" +
                      "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"set.next() is true, which means, there is already an entry\\n\");\n" +
                      "set.close();\n" +
                      "response.releaseContext(false);\n" +
                      "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"throwing Duplicate exception :C1\");\n" +
                      "methodException = new javax.ejb.DuplicateKeyException(\"Entity already exists\");\n" +
                      "}\n" +
                      "else\n" +
                      "{\n" +
                      "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"set.next() is false, so inserting the entry\\n\");\n" +
                      "set.close();\n");
      }
      source.append("\nPreparedStatement statement = connection.getCustomStatement(\"");
      source.append(persistenceManager.table.getPreparedInsertStatement(true), true);
      source.append("\");\n");
      // Bound key values come from the bean's fields when there is a key field, from
      // response.primaryKey under automatic identity, and from the response.__ copies for compound
      // keys.
      if(home.beanCompilation.descriptor.getPrimaryKeyField() != null)
        persistenceManager.table.appendPreparedUpdateStatementSetSource(home.beanCompilation.compilation.getContainer(), source, true, "statement", "response.object.", "response.object.", "context", true, true, null, null);
      else if(home.beanCompilation.descriptor.isAutomaticIdentity())
        persistenceManager.table.appendPreparedUpdateStatementSetSource(home.beanCompilation.compilation.getContainer(), source, true, "statement", "response.object.", "response.primaryKey", "context", true, true, null, null);
      else
        persistenceManager.table.appendPreparedUpdateStatementSetSource(home.beanCompilation.compilation.getContainer(), source, true, "statement", "response.object.", "response.__", "context", true, true, null, null);

      // Without a prior select, a failed insert is the duplicate signal, so its SQLException is
      // turned into a CreateException. With a select, this brace is not emitted and the else
      // branch is closed below instead.
      if(!home.beanCompilation.descriptor.getDoSelectBeforeInsert())
        source.append("try {\n");
      source.append("statement.executeUpdate();\n");
      if(!home.beanCompilation.descriptor.getDoSelectBeforeInsert())
      {
        source.append("} catch (SQLException e) {\n");
        source.append("response.releaseContext(false);\n" +
                      "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"throwing SQL exception :C1\\n\");\n" +
                      "methodException = new javax.ejb.CreateException(e.getMessage());\n" +
                      "}\n");
      }

      if(home.beanCompilation.descriptor.getDoSelectBeforeInsert())
        source.append("}\n\n");
    }

    // For container-managed beans, success means no exception was recorded; for bean-managed
    // beans, reaching this point counts as success. The braces close the methodException check and
    // the loop's try before the cleanup finally.
    source.append("wasCreatedOK = " + (home.beanCompilation.descriptor.isContainerManaged() ? "methodException == null" : "true") + ";\n" +
                  "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"wasCreatedOK = \" + wasCreatedOK);\n" +
                  "}\n" +
                  "}\n" +
                  "finally\n" +
                  "{\n" +
                  "if(!wasCreatedOK && imIt)\n" +
                  "{\n");
                  if(oldMode)
    source.append("synchronized(instances)\n" +
                  "{\n" +
                  "removeInstance(response);\n" +
                  "}\n");
    source.append("response.transaction = null;\n" +
                  "response.releaseContext(false);\n");

                  if(!oldMode)
    source.append("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Calling removeWrapperInstance R1 \\n\");\n" +
                  "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"wasCreatedOK = \" + wasCreatedOK + \", imIt = \" + imIt);\n" +
                  "removeWrapperInstance(response);\n");
    source.append("}\n" +
                  "}\n" +
                  "\n");

    Method ejbPostCreateMethod;
    Class[] ejbPostCreateExceptions;
    List caughtEJBPostCreateExceptions = null;

    try
    {
      // The identity test against "" holds because the only empty suffix is the literal assigned
      // in the constructor. The post-create method must take the same parameter types as the
      // bean's create method.
      ejbPostCreateMethod = beanClass.getMethod((nameSuffix == "") ? "ejbPostCreate" : "ejbPostCreate" + nameSuffix, beanMethod.getParameterTypes());
      ejbPostCreateExceptions = ejbPostCreateMethod.getExceptionTypes();
    }
    catch(NoSuchMethodException e)
    {
      throw new CompilationException("No matching ejbPostCreate" + nameSuffix +"(...) for " + beanMethod + " found");
    }

    // Closes the try opened after the connection setup, so the catches below cover the whole
    // create sequence.
    source.append("}\n");

    // A database failure rolls back, logs, and records a CreateException. The connection is closed
    // only when no transaction owns it.
    if(home.beanCompilation.descriptor.isContainerManaged())
      source.append("catch(java.sql.SQLException e)\n" +
                    "{\n" +
                    "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Caught SQLException S1 : \" + e.getMessage());\n" +
                    getRollbackTransaction("\"Database error: \" + e", "e") +
                    "this.log(e);\n" +
                    "response.releaseContext(false);\n" +
                    "methodException = new javax.ejb.CreateException(\"Error creating EntityBean: \" + e.getMessage());\n" +
                    "if(thread.transaction == null)\n" +
                    "{\n" +
                    "connection.close(true);\n" +
                    "connection = null;\n" +
                    "}\n" +
                    "}\n");

    source.append("catch(Throwable t)\n" +
                  "{\n" +
                  "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Caught Throwable T1 : \" + t.getMessage());\n");

    // A throwable of a type the bean method declares skips the rollback but is still recorded. For
    // example, with a declared CreateException, a thrown CreateException keeps the transaction
    // alive. With no declared exceptions, every throwable triggers a rollback.
    if(beanExceptions == null)
      beanExceptions = beanMethod.getExceptionTypes();
    if(beanExceptions != null && beanExceptions.length > 0)
    {
      source.append("if(");
      for(int i = 0; i < beanExceptions.length; i++)
      {
        if(i > 0) source.append(" && ");
        source.append("!(t instanceof " + beanExceptions[i].getName() + ")");
      }
      source.append(")\n" +
                    "{\n");
    }
    source.append(getRollbackTransaction("\"Error in ejbCreate: \" + t", "t"));

    if(beanExceptions != null && beanExceptions.length > 0)
      source.append("}\n");

    source.append("\n" +
                  "methodException = t;\n" +
                  "}\n" +
                  "finally\n" +
                  "{\n" +
                  "}\n" +
                  "\n");

    // This extra try, which catches database errors from post-create and commit, is emitted only
    // for container-managed beans without exclusive write access, and is closed further below.
    if(!home.descriptor.hasExclusiveWriteAccess() && home.descriptor.isContainerManaged())
    source.append("try\n" +
                  "{\n");

    source.append("if(methodException == null)\n" +
                  "{\n" +
                  "try\n" +
                  "{\n" +
                  "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Trying to call ejbPostCreate : \");\n");

    // The post-create call is not emitted at all when the bean compilation reports that
    // ejbPostCreate has an empty body.
    if(!home.beanCompilation.isMethodEmpty(nameSuffix == "" ? EntityBeanCompilation.EJBPOSTCREATE : new ByteString("ejbPostCreate" + nameSuffix), new ByteString(ClassUtils.getCodedArguments(beanMethod.getParameterTypes(), void.class))))
    {
      boolean includesRemoteException = false;
      // Each exception the post-create method declares must be throwable by the home method. The
      // only other allowance is a RemoteException subtype, which is rejected for CMP 2.x
      // container-managed beans.
      for(int i = 0; i < ejbPostCreateExceptions.length; i++)
      {
        if(!canThrow(ejbPostCreateExceptions[i], true, true))
        {
          if((remoteExceptionClass != null ? remoteExceptionClass : (remoteExceptionClass = classForName("java.rmi.RemoteException"))).isAssignableFrom(ejbPostCreateExceptions[i]))
          {
            includesRemoteException = true;
            if(home.beanCompilation.descriptor.isContainerManaged() && home.beanCompilation.descriptor.isCMP2_0())
              throw new CompilationException("Can not throw java.rmi.RemoteException from an ejbPostCreate method with EJB 2.0 persistence (CMP 2.x), see chapter 10.6.5 of the EJB 2.0 specification");
          }
          else
            throw new CompilationException("Can not throw " + ejbPostCreateExceptions[i].getName() + " from " + ejbPostCreateMethod + ", it is not an exception thrown by the home interface create method");
        }
      }
      // Local homes cannot throw RemoteException, so the generated code wraps it in an
      // EJBException.
      if(includesRemoteException && local)
        source.append("try\n{\n");

      postCreatePE = dmsMethodVar + postCreatePESuffix;
      addEjbPostCreateDmsStart();
      source.append("response.object.ejbPostCreate");
      if(nameSuffix != "") source.append(nameSuffix);
      source.append("(");
      appendArgs(source);
      source.append(");\n");
      addEjbPostCreateDmsEnd();

      if(includesRemoteException && local)
        source.append("}\n" +
                      "catch(java.rmi.RemoteException e)\n" +
                      "{\n" +
                      "throw new javax.ejb.EJBException(e);\n" +
                      "}\n");
    }

    // Without a transaction the work is committed right away, except with exclusive write access,
    // and the connection is released.
    if(home.descriptor.isContainerManaged())
      source.append("\nif(thread.transaction == null)\n" +
                    "{\n" +
                    (!home.beanCompilation.descriptor.hasExclusiveWriteAccess() ? "connection.commit();\n" : "") +
                    "connection.release();\n" +
                    "connection = null;\n" +
                    "}\n");

    // Within a transaction the wrapper is enlisted as a created entity, and a RollbackException is
    // turned into a local or remote failure. The finally clears response.transaction whenever an
    // exception was recorded.
    source.append("\nif(thread.transaction != null)\n" +
                  "{\n" +
                  "try\n" +
                  "{\n" +
                  "response.transaction = thread.transaction;\n" +
                  "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Adding the created entity to the transaction : \");\n" +
                  "thread.transaction.addCreatedEntity(response);\n" +
                  "}\n" +
                  "catch(javax.transaction.RollbackException e)\n" +
                  "{\n" +
                  "throw new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Transaction was rolled back: \" + e.getMessage());\n" +
                  "}\n" +
                  "}\n" +
                  "}\n" +
                  "finally\n" +
                  "{\n" +
                  "if(methodException != null) response.transaction = null;\n" +
                  "}\n" +
                  "}\n");

    if(home.beanCompilation.descriptor.isContainerManaged())
    {
      // This else pairs with the generated methodException check: on failure without a
      // transaction, any connection still open is closed.
      source.append("else if(thread.transaction == null)\n" +
                    "{\n" +
                    "if(connection != null)\n" +
                    "{\n" +
                    "connection.close(true);\n" +
                    "connection = null;\n" +
                    "}\n" +
                    "}\n");
    }

    if(home.beanCompilation.descriptor.isContainerManaged() && !home.descriptor.hasExclusiveWriteAccess())
    {
      source.append("}\n" +
                    "catch(java.sql.SQLException e)\n" +
                    "{\n" +
                    BeanMethodCompilation.getRollbackTransaction("\"Database error: \" + e", "e") +
                    "response.releaseContext(false);\n" +
                    "methodException = new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Error creating EntityBean: \" + e.getMessage());\n" +
                    "connection.close(true);\n" +
                    "connection = null;\n");
                    // The log target depends on homeMethod: the home itself, or the home reached
                    // through getMyHome().
                    if(this.homeMethod)
    source.append("this.log(e);\n");
                    else
    source.append("getMyHome().log(e);\n");

    source.append("}\n" +
                  "catch(Exception e)\n" +
                  "{\n" +
                  BeanMethodCompilation.getRollbackTransaction("\"Database error: \" + e", "e") +
                  "response.releaseContext(false);\n" +
       "methodException = new " + (isLocal() ? "javax.ejb.EJBException" : "com.dorbevel.server.rmi.OrionRemoteException") + "(\"Error creating EntityBean: \" + e.getMessage());\n" +
                  "connection.close(true);\n" +
                  "connection = null;\n" +
                  (this.homeMethod ? "this" : "this.context.home") + ".log(e);\n" +
                  "}\n" +
                  "finally\n" +
                  "{\n" +
                  "if(connection != null && thread.transaction == null)\n" +
                  "{\n" +
                  "connection.close(true);\n" +
                  "connection = null;\n" +
                  "}\n" +
                  "}\n");
    }

    addTransactionWrapperEnd(true);
    addMethodWrapperEnd();
  }

  /**
   * The generated response variable has the type of the bean wrapper class produced by the bean
   * compilation.
   */
  public String getResponseTypeName()
  {
    return home.beanCompilation.getName();
  }

  protected void appendReturnResponse()
  {
    // When the home is remote but the bean compilation is local, the wrapper is converted to its
    // remote object before it is returned.
    if(!local && home.beanCompilation.local)
      source.append("return (" + home.beanCompilation.descriptor.getRemoteName() + ")response.__getRemoteObject();\n");
    else
      super.appendReturnResponse();
  }

  /**
   * Emits parameter names by position into source; for example, two arguments give "argument0,
   * argument1".
   */
  protected void appendArgs(ByteString buffer)
  {
    for(int i = 0; i < args.length; i++)
    {
      if(i > 0) source.append(", ");
      source.append("argument");
      source.append(i);
    }
  }

  /**
   * Emits code that ends the call on the created wrapper and, when there is no exclusive write
   * access and no transaction, first evicts the wrapper from the cache if its key was set.
   */
  protected void addPreResetContainer()
  {
    boolean oldMode = home.descriptor.getLockingMode() == 4;

    source.append("if(response != null)\n" +
                  "{\n");

    if(!((EntityBeanDescriptor)descriptor).hasExclusiveWriteAccess())
    {
      source.append("if(thread.transaction == null)\n" +
                    "{\n" +
                    "boolean doRemoveFromCache;\n");
      if(oldMode)
      {
        source.append("synchronized(instances)\n" +
                      "{\n");
      }
      source.append("doRemoveFromCache = ");
      // For compound keys the expression tests each copied field against its type's default value,
      // joined with &&. The chain always ends with a final term, so it stays valid even when there
      // are no property fields.
      if(home.descriptor.isContainerManaged() && home.descriptor.getPrimaryKeyField() == null)
      {
        for(Iterator iterator = (home.descriptor.getPrimaryKey().getPropertyFields() != null ? home.descriptor.getPrimaryKey().getPropertyFields().iterator() : null); iterator != null && iterator.hasNext();)
        {
          ContainerManagedField field = (ContainerManagedField)iterator.next();
          source.append("response.__" + field.getName() + " != " + ClassUtils.getDefaultValue(field.getType()) + " && ");
        }
      }
      else
      {
        source.append("response.primaryKey != null && ");
      }
      if(oldMode)
        source.append("instances.get(response) == response;\n" +
                      "}\n" +
                      "if(doRemoveFromCache) response.removeFromCache" + (local ? "Local" : "") + "(false, false);\n");
      else
        source.append("true;\n" +
                      "if(doRemoveFromCache) response.removeFromCacheNew" + (local ? "Local" : "") + "(false, false);\n");
        // Closes the generated check for a null thread.transaction.
        source.append("}\n");
    }
    source.append("response.endCall" + (isLocal() ? "Local" : "") + "(false);\n" +
                  "}\n");

  }

  /**
   * Static caches shared by every instance, filled on first use through classForName.
   */
  static Class remoteExceptionClass;
  static Class createExceptionClass;
  static Class objectClass;

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError, so the lazy
   * lookups can be used inside expressions.
   */
  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
