/*
 * Generates the Java source of an entity bean's EJB object wrapper for one view (local or remote)
 * and drives the related compilations: persistence manager, home, OR mappings and remote wrappers.
 * The constructor parses the bean's class bytes so method bodies can be inspected, resolves the
 * data source and schema, and lets the two views of one descriptor share a single
 * PersistenceManagerCompilation. compile() must run after construction; it validates CMP fields,
 * builds the table view, compiles OR mappings and the persistence manager once per descriptor
 * (guarded by the descriptor's cmp20 flag), then appends the wrapper's fields and methods and
 * compiles the home. The static appendJDBCGetterMethod helpers emit ResultSet-reading code per
 * field persistence type, caching looked-up Class objects in static fields.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.bytecode.ClassData;
import com.dorbevel.bytecode.ClassSerialization;
import com.dorbevel.bytecode.MethodData;
import com.dorbevel.bytecode.RawCodeAttribute;
import com.dorbevel.compiler.CompilationException;
import com.dorbevel.io.IOUtils;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.server.ejb.database.TableView;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.CollectionORMapping;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.FinderMethod;
import com.dorbevel.server.ejb.deployment.MapORMapping;
import com.dorbevel.server.ejb.deployment.MethodDescriptor;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * One instance exists per view; the base class receives the "EntityBeanWrapper" name prefix, the
 * view's interface and the local flag, and later supplies source, className, local and
 * compilation.
 */
public class EntityBeanCompilation extends BeanCompilation
{
  /**
   * The ejbPostCreate name kept as a ByteString, the form that getMethodCode compares against
   * parsed bytecode method names.
   */
  static final ByteString EJBPOSTCREATE = new ByteString("ejbPostCreate");

  /**
   * The application's schema for the descriptor's normalized data source name, set in the
   * constructor; compile throws a NullPointerException when it is null before building the table
   * view.
   */
  public DatabaseSchema schema;
  /**
   * Created in compile after the isModified check; the getter code for fields with a persistence
   * manager refers to home.getName(), so the home must exist before loadState is emitted.
   */
  public EntityHomeCompilation home;
  /**
   * Shared by the local and remote compilations of one descriptor; null for bean-managed beans, in
   * which case getCMPClassName falls back to the EJB class name.
   */
  public PersistenceManagerCompilation persistenceManagerCompilation;
  public EntityBeanDescriptor descriptor;
  /**
   * True when the bean has a public, non-abstract, non-static isModified() returning boolean;
   * saveState then calls ejbStore only when isModified() is true and marks every dirty bit.
   */
  public boolean hasIsModifiedMethod;
  /**
   * When set, compile emits a __remoteWrapper field with a lazy accessor and compiles this wrapper
   * and remoteHomeWrapper after the main class.
   */
  public RemoteLocalEntityWrapperCompilation remoteWrapper;
  public RemoteLocalEntityHomeWrapperCompilation remoteHomeWrapper;
  /**
   * Lazily created map from a field's compound name to the generated variable name that holds its
   * persistence manager.
   */
  protected Map fieldPersistenceManagers;
  /**
   * Set during compile when any container-managed field has an OR mapping; it affects onlyKey in
   * saveState and the reset of transaction-scoped collections.
   */
  public boolean containsORMapping;
  /**
   * Copied from the descriptor's exclusive write access flag; when false the generated wrapper
   * keeps a transient connection field that loadState fills outside transactions.
   */
  public boolean exclusiveAccess;
  /**
   * Fields whose relation is single-valued on both sides; stays null when there are none, and then
   * __updateOneToOneCore is not emitted.
   */
  public List oneToOneFields;
  /**
   * Parsed bytecode of the bean class; both stay null when the class resource is missing or cannot
   * be read, and cleanSource drops them.
   */
  public ClassSerialization beanClassSerialization;
  public ClassData beanClassData;
  public ContainerManagedField[] primaryKeyFields;
  /**
   * Array copy of the descriptor's CMP fields taken in the constructor; null for bean-managed
   * beans, so saveState and reset skip their loops.
   */
  public ContainerManagedField[] containerManagedFields;
  /**
   * True only for container-managed CMP 2.0 beans; dirty bits then live in the bean object's
   * __dirty rather than in the wrapper's own dirty int.
   */
  public boolean cmp2_0;

  public EntityBeanCompilation(Compilation compilation,
                               EntityBeanDescriptor descriptor,
                               boolean local)
    throws CompilationException
  {
    // The base class gets the interface of the chosen view: the local interface when local is
    // true, the remote interface otherwise.
    super(compilation,
          "EntityBeanWrapper",
          local
          ? descriptor.getLocal()
          : descriptor.getRemote(), local);

    if (descriptor == null)
      throw new NullPointerException("descriptor was null");

    this.descriptor = descriptor;
    // Both conditions are needed: the CMP 2.0 flag only counts for a container-managed bean.
    cmp2_0 = descriptor.isContainerManaged() && descriptor.isCMP2_0();
    exclusiveAccess = descriptor.hasExclusiveWriteAccess();

    try
    {
      // CMP fields are initialized against the container before the field list is read; an
      // InstantiationException becomes a CompilationException carrying the same message.
      descriptor.initializeCMPFields(compilation.container);

      if(descriptor.isContainerManaged()){
        containerManagedFields = (ContainerManagedField[])descriptor.getContainerManagedFields()
          .toArray(new ContainerManagedField[descriptor.getContainerManagedFields().size()]);
      }
    }
    catch (InstantiationException ex)
    {
      throw new CompilationException(ex.getMessage());
    }

    // The class resource path swaps dots for slashes, so com.x.FooBean is looked up as
    // com/x/FooBean.class through the package's EJB class loader.
    URL classURL = this.descriptor.getPackage().getEJBClassLoader()
      .getResource(this.descriptor.getEJBClassName().replace('.', '/') + ".class");

    if (classURL != null)
    {
      try
      {
        final byte[] data = IOUtils.getContent(classURL);
        final DataInputStream classIn = new DataInputStream(new
          ByteArrayInputStream(data));
        // If reading throws IOException or ClassFormatError, beanClassData stays null, so
        // getMethodCode returns null and isMethodEmpty and isGetterOnly return false.
        beanClassSerialization = new ClassSerialization();
        beanClassData = beanClassSerialization.read(descriptor.getEJBClassName(),
          classIn, null, 3, false);
      }
      catch (IOException ex)
      {
      }
      catch (ClassFormatError ex)
      {
      }
    }

    container = compilation.container;

    try
    {
      // The data source name is replaced with the application's proper CMT source name first, so
      // the schema lookup on the next line uses the normalized name.
      this.descriptor.setDataSourceName(compilation.container.getApplication().
                                   getProperCMTSourceName(this.descriptor.getDataSourceName()));
      schema = compilation.container.getApplication().getDatabaseSchema(this.
        descriptor.getDataSourceName());
    }
    catch (InstantiationException ex)
    {
      throw new CompilationException(ex.getMessage());
    }

    if (this.descriptor.isContainerManaged())
    {
      // The first view constructed creates the persistence manager compilation, adds it to the
      // classes to compile and registers itself on the descriptor under its own flag; the second
      // view finds that registration under !local and reuses the same instance.
      if(this.descriptor.getEntityBeanCompilation(!local) == null){
        persistenceManagerCompilation = new PersistenceManagerCompilation(this);
        this.compilation.classes.add(persistenceManagerCompilation);

        this.descriptor.setEntityBeanCompilation(this, local);
      }
      else{
        persistenceManagerCompilation = this.descriptor.getEntityBeanCompilation(!local).persistenceManagerCompilation;
      }
    }
  }

  /**
   * Reports true when the bean method's bytecode is at most one byte long, such as a lone return
   * opcode; returns false when the code is unavailable.
   */
  public boolean isMethodEmpty(ByteString name, ByteString signature){
    ByteString code = getMethodCode(name, signature);

    if(code != null && code.length <= 1)
      return true;
    else
      return false;
  }

  /**
   * Takes an unsigned opcode value (0 to 255); callers mask the signed byte with 0xFF before
   * passing it.
   */
  public static boolean isReturn(int code){
    // the bytecode return opcodes (ireturn .. return)
    switch(code){
      case 172:
      case 173:
      case 174:
      case 175:
      case 176:
      case 177:
        return true;
      default:
        return false;
    }
  }

  /**
   * Reports true for a body of at most one byte, or one whose first byte is 180 and whose byte at
   * offset 3 is a return; getfield carries a two-byte operand, so offset 3 is the instruction
   * right after it.
   */
  public boolean isGetterOnly(ByteString name, ByteString signature)
  {
    ByteString code = getMethodCode(name, signature);

    // 180 is the getfield opcode
    if(code != null &&
        (code.length <= 1 ||
          ((code.data[code.offset] & 0xFF) == 180 &&
          isReturn(code.data[code.offset + 3] & 0xFF)))
    )
      return true;
    else
      return false;
  }

  /**
   * Linear search over the parsed methods matching both name and descriptor; the first match wins;
   * null when no class data was parsed, nothing matches, or the method has no code attribute.
   */
  public ByteString getMethodCode(ByteString name, ByteString signature){
    if(beanClassData != null){

      for(int i=0; i < beanClassData.methodCount; i++){
        MethodData method = beanClassData.methods[i];

        if(method.name.equals(name) && method.descriptor.equals(signature)){
          RawCodeAttribute code = method.getCodeAttribute();

          return code == null ? null : code.getCode();
        }
      }

      return null;
    }
    else{
      return null;
    }
  }

  /**
   * Resolves the descriptor's data source container on each call and lets the compilation create
   * the table there; a lookup failure becomes a CompilationException with a prefixed message.
   */
  public void createTable(TableView table) throws CompilationException
  {
    try
    {
      DataSourceConnectionContainer container = descriptor.getDataSourceContainer(this.compilation.container);
      compilation.createTable(table, container);
    }
    catch (InstantiationException ex)
    {
      throw new CompilationException("Error finding a suitable DataSource: "+ex.getMessage());
    }
  }

  /**
   * Same data source resolution as createTable, but passes desc so the compilation can describe
   * the table for that bean.
   */
  public void describeTable(TableView table, EntityBeanDescriptor desc)
      throws CompilationException
    {
      try
      {
        DataSourceConnectionContainer container = descriptor.
            getDataSourceContainer(this.compilation.container);
        compilation.describeTable(table, desc, container);
      }
      catch (InstantiationException ex)
      {
        throw new CompilationException(
            "Error finding a suitable DataSource: " + ex.getMessage());
      }
    }

  /**
   * Returns the same object as getEntityBeanDescriptor, typed as the exposable base descriptor.
   */
  public ExposableBeanDescriptor getDescriptor()
  {
    return descriptor;
  }

  public EntityBeanDescriptor getEntityBeanDescriptor()
  {
    return descriptor;
  }

  /**
   * Runs in a fixed order: CMP validation and table setup, isModified detection, home creation, OR
   * and persistence manager compilation, primary key check, then emission of the wrapper class
   * text, home compilation and the closing brace.
   */
  public void compile() throws CompilationException
  {
    boolean oldMode = descriptor.getLockingMode() == 4;

    if (this.descriptor.isContainerManaged())
    {
      // Field scanning, table view construction and table creation run only for the first view
      // compiled; the second view takes oneToOneFields from the other view's compilation.
      if(!descriptor.getCmp20_compiled()){
        Iterator iterator = this.descriptor.getContainerManagedFields().
          iterator();

        while (iterator.hasNext())
        {
          ContainerManagedField field = (ContainerManagedField) iterator.next();
          // Each field's name is checked against the schema before the table view is built from
          // the fields.
          field.checkName(schema);

          if(field.getORMapping() != null)
            containsORMapping = true;

          // A field counts as one-to-one when its peer is not many-valued, the peer's own peer is
          // not many-valued, and the peer has a relation.
          if (field.getPeer() != null &&
            !field.getPeer().isMany() &&
            !field.getPeer().getPeer().isMany() &&
            field.getPeer().getRelation() != null)
          {
            if (oneToOneFields == null)
            {
              oneToOneFields = new ArrayList ();
            }

            oneToOneFields.add(field);
          }
        }

        if(this.schema == null)
          throw new NullPointerException("Schema was null");

        try
        {
          // The table view is built from the descriptor's table, its primary key resolved against
          // the schema, and the CMP fields; its environment is then set before the table is
          // created through the data source.
          persistenceManagerCompilation.table = new com.dorbevel.server.ejb.database.
            TableView(compilation.getTable(descriptor),
                      descriptor.getPrimaryKey(this.compilation.container, schema),
                      descriptor.getContainerManagedFields(),
                      true,
                      this);
          persistenceManagerCompilation.table.setEnvironment(this.compilation.container, schema);
        }
        catch (InstantiationException ex)
        {
          throw new CompilationException(ex.getMessage());
        }

        createTable(persistenceManagerCompilation.table);
      }
      else{
        oneToOneFields = this.descriptor.getEntityBeanCompilation(!local).oneToOneFields;
      }
    }

    try
    {
      // A missing isModified() is not an error: NoSuchMethodException leaves hasIsModifiedMethod
      // false, and only a compliant signature sets it.
      java.lang.reflect.Method method = descriptor.getEJBClass().getMethod("isModified", ClassUtils.CLASS_NOARGS);

      if (Modifier.isPublic(method.getModifiers()) &&
          !Modifier.isAbstract(method.getModifiers()) &&
          !Modifier.isStatic(method.getModifiers()) &&
          method.getReturnType() == boolean.class)
      {
        hasIsModifiedMethod = true;

        // A qualifying isModified() that declares any exception types aborts compilation.
        if (method.getExceptionTypes().length != 0)
        {
          throw new CompilationException("The isModified() method may not declare a throws clause");
        }
      }
    }
    catch (NoSuchMethodException ex)
    {
    }

    home = new EntityHomeCompilation(this);

    // This block runs once per descriptor; the flag is set right after OR compilation, so the
    // second view skips both OR and persistence manager compilation.
    if(!descriptor.getCmp20_compiled()){
      if(this.descriptor.isContainerManaged()){
        Iterator iterator = this.descriptor.getContainerManagedFields().iterator();

        while(iterator.hasNext()){
          ContainerManagedField field = (ContainerManagedField)iterator.next();

          if(field.getORMapping() != null){
            // Each OR compilation is created once and cached on its mapping; reset() clears the
            // cache so a later compile creates fresh ones.
            if(field.getORMapping().compilation == null){
              field.getORMapping().compilation = createORCompilation(field, null);
            }

            field.getORMapping().compilation.setEnvironment(field, this);

            // The OR compilation is compiled only when init() returns true.
            if(field.getORMapping().compilation.init())
              field.getORMapping().compilation.compile();
          }
        }
      }

      descriptor.setCmp20_compiled(true);

      if(persistenceManagerCompilation != null){
        persistenceManagerCompilation.setFields(descriptor.getContainerManagedFields());
        persistenceManagerCompilation.compile();
      }
    }

    // Throws when the descriptor has no primary key class.
    checkPrimaryKeyIntegrity();

    if(this.descriptor.isContainerManaged()){
      // Unlike createTable, describeTable runs for every view of a container-managed bean.
      describeTable(persistenceManagerCompilation.table, descriptor);
    }

    // Method wrappers (and the remote wrapper's methods) are compiled before the class text is
    // appended.
    compileMethods();

    if(remoteWrapper != null)
      remoteWrapper.compileMethods();

    addDmsImports();

    // The base class depends on locking mode and view: for a remote view with locking mode 4 it is
    // com.dorbevel.server.ejb.RemoteEntityEJBObject; for a local view in any other mode it is
    // LocalDBEntityEJBObject.
    String pessiClass;
    String dbClass;

    if(local){
      pessiClass = "LocalEntityEJBObject";
      dbClass = "LocalDBEntityEJBObject";
    }
    else{
      pessiClass = "RemoteEntityEJBObject";
      dbClass = "RemoteDBEntityEJBObject";
    }

    String baseClassName =
      "com.dorbevel.server.ejb."+
      ((descriptor.getLockingMode() == 4)
      ?
      pessiClass
      :
      dbClass);

    source.append("import java.sql.*;\nimport javax.transaction.*;\nimport com.dorbevel.server.*;\nimport javax.ejb.*;\nimport com.dorbevel.server.ejb.*;\n\n");
    source.append("public class " + this.className +
                  " extends " + baseClassName+ "  implements " +
                  this.
                  interfaceClass.getName() + "\n{\n");

    // The generated loadState reads this flag to choose the older select statement even inside a
    // transaction.
    source.append("public boolean finderSFUPessimisticFlag=false;\n");

    ClassCompilation.addStaticInit(source);

    // The bean field is typed with the CMP class name, which is the persistence manager class for
    // CMP beans and the EJB class otherwise.
    source.append(this.getCMPClassName()+" object;\n");

    // validityCheck is declared only when a positive validity timeout exists, matching the
    // assignment emitted in loadState.
    if(descriptor.getValidityTimeout() > 0)
      source.append("long validityCheck;\n");

    // dirty flag
    if(descriptor.isContainerManaged() && !cmp2_0)
      source.append("int dirty;\n");

    // Only non-exclusive CMP wrappers keep a connection field; loadState assigns it when loading
    // outside a transaction.
    if(descriptor.isContainerManaged() && !exclusiveAccess)
      source.append("transient DataSourceConnection connection;\n");

    // primary key
    if(!descriptor.isContainerManaged() ||
       descriptor.getPrimaryKeyField() != null ||
       descriptor.isAutomaticIdentity())
    {
      // With automatic identity, the field takes the key's type name instead of the primary key
      // class name.
      source.append((descriptor.isAutomaticIdentity() ? descriptor.getPrimaryKey().getType().getName() : descriptor.getPrimaryKeyClassName())+" primaryKey;\n");
    }
    else
    {
      Iterator iterator = this.descriptor.getPrimaryKey().getPropertyFields().iterator();
      while(iterator.hasNext()){
        ContainerManagedField field = (ContainerManagedField)iterator.next();

        if(!descriptor.isAutomaticIdentity() || !field.getName().startsWith("<"))
          source.append(ClassUtils.getSourceNotation(field.getType(), 0)+" __" + field.getName() + ";\n");
      }
    }

    // The trail points to another wrapper registered for the same key; reActivate sets and uses
    // it.
    source.append("transient "+this.getName()+" trail;\n");

    // The remote wrapper is created on first call to __getRemoteObject and reused afterwards.
    if(remoteWrapper != null)
      source.append(remoteWrapper.getName()+" __remoteWrapper;\n"+
        "\n"+
        remoteWrapper.getName()+" __getRemoteObject()\n"+
        "{\n"+
        "if(this.__remoteWrapper == null)\n"+
        "\tthis.__remoteWrapper = new " + remoteWrapper.getName() + "(this);\n"+
        "\n"+
        "return __remoteWrapper;\n"+
        "}\n"+
        "\n");

    // Serialization adds only a serialVersionUID computed at runtime from the class name.
    appendSerialization();

    // The generated constructor always stores the context and home; only when init is true does it
    // register itself as the context's wrapper for this view and take the bean object from the
    // context.
    source.append(
      "\npublic "+this.className+"(DorbevelEntityContext context, boolean init, AbstractEJBHome _myHome)\n"+
      "{\n"+
      "super(context, init);\n"+
      "this.context = context;\n"+
      "setMyHome(_myHome);\n"+
      "if(init)\n"+
      "{\n");

    if(local)
      source.append("context.localWrapper = this;\n");
    else
      source.append("context.remoteWrapper = this;\n");

    source.append(
      "this.object = ("+this.getCMPClassName()+")context.object;\n"+
      "}\n");
    // Name, class name and bean type are assigned whatever the init flag is.
    source.append("beanName = \""+descriptor.getName()+"\";\n");
    source.append("classNmX = \"" + this.className + "\";\n");
    source.append("beanType = AbstractEJBObject.BEANTYPE_ENTITY;\n");
    source.append("}\n");

    // setPK_X copies a key into the wrapper: the whole key for single-key layouts, or each public
    // field of the cast key into the matching __ field; any exception in the cast or copy is
    // caught, so the method returns without error.
    source.append("public void setPK_X (Object __pk) {\n try {\n");
    String pKClassNm__ = descriptor.isAutomaticIdentity() ? descriptor.getPrimaryKey().getType().getName() : descriptor.getPrimaryKeyClassName();
    if(!descriptor.isContainerManaged() ||
       descriptor.getPrimaryKeyField() != null ||
       descriptor.isAutomaticIdentity())
    {
      source.append("primaryKey = ("+pKClassNm__ + ") __pk;\n");
    }
    else
    {
      Iterator iterator = this.descriptor.getPrimaryKey().getPropertyFields().iterator();
      while(iterator.hasNext()){
        ContainerManagedField field = (ContainerManagedField)iterator.next();

        if(!descriptor.isAutomaticIdentity() || !field.getName().startsWith("<")) {
          source.append("__" + field.getName() + " = (("+pKClassNm__+") __pk)." + field.getName() + ";\n");
        }
      }
    }
    source.append("}\ncatch(Exception e) {\n}\n}");

    // These append the remaining wrapper members; the one-to-one updater is added only when such
    // fields were found.
    appendMethods();
    appendLoadStateMethod();
    appendSaveStateMethod();
    addGetTrailMethod();
    addReActivateMethod();
    addReActivateNewMethod();
    appendGetPrimaryKeyMethod();
    addIsIdenticalMethod();
    addIsRecursiveMethod();
    appendSetObjectMethod();
    appendGetObjectMethod();
    appendGetDelayUpdateUntilCommit();

    if(oneToOneFields != null){
      appendUpdateOneToOneMethod();
    }

    // The wrapper registers itself among the classes to compile before the home compiles; the
    // closing brace of the class is appended after home compilation.
    this.compilation.classes.add(this);
    this.home.compile();

    source.append("}\n");

    // The remote wrapper and its home are compiled only after the main wrapper class is complete.
    if(remoteWrapper != null){
      remoteWrapper.compile();
      remoteHomeWrapper.compile();
    }

    {
    // Print warnings about any unused finder methods...
      List finderMethods = descriptor.getFinderMethods();
      // An unused finder is reported by the remote view, or by the local view when no remote
      // interface exists, so each appears once; the message names the method as name(param, ...)
      // or "*" when the method or its name is missing.
      for(int i = 0; i < finderMethods.size(); i++) {
        FinderMethod finder = (FinderMethod)finderMethods.get(i);
        if(!finder.isUsed() && (!local || descriptor.getRemote() == null)) {
          MethodDescriptor method = finder.getMethod();
          StringBuffer message = new StringBuffer("WARNING: Unused <finder-method> tag found in <entity-deployment> '");
          message.append(descriptor.getName());
          message.append("', method name '");
          message.append(method == null ? "*" : method.getName() == null ? "*" : method.getName());
          if (method != null && method.getParameterNames() != null) {
            message.append("(");
            for (int x=0;x<method.getParameterNames().length;x++) {
              if (x>0) message.append(", ");
              message.append(method.getParameterNames()[x]);
            }
            message.append(")'");
          } else {
            message.append('\'');
          }
          this.compilation.getContainer().getApplication().log(message.toString());
          this.compilation.getContainer().getApplication().getServer().getErrorWriter().println(message.toString());
        }
      }
    }
  }

  /**
   * Uses this compilation's own view flag.
   */
  public MethodCompilation compileMethod(Method method) throws CompilationException
  {
    return compileMethod(method, local);
  }

  /**
   * Methods declared directly on EJBObject or EJBLocalObject get no wrapper, except the
   * no-argument remove, which gets RemoveEntityBeanMethodCompilation; all other methods get
   * EntityBeanMethodCompilation. The looked-up base class is cached in a static field.
   */
  public MethodCompilation compileMethod(Method method, boolean local) throws CompilationException
  {
    Class clazz = method.getDeclaringClass();

    Class base;

    if(local)
    {
      if(ejbLocalObjectClass == null)
      {
        base = lookupClass("javax.ejb.EJBLocalObject");
        ejbLocalObjectClass = base;
      }else{
        base = ejbLocalObjectClass;
      }
    }
    else
    {
      if(ejbObjectClass == null){
        base = lookupClass("javax.ejb.EJBObject");
        ejbObjectClass = base;
      }else{
        base = ejbObjectClass;
      }
    }

    if(clazz == base){
      if(method.getName().equals("remove") && method.getParameterTypes().length == 0){
        MethodCompilation methodWrapper = new RemoveEntityBeanMethodCompilation(this, method, local);
        methodWrapper.compile();
        return methodWrapper;
      }
      else{
        return null;
      }
    }
    else{
      MethodCompilation methodWrapper = new EntityBeanMethodCompilation(this, method, method.getName(), local);
      methodWrapper.compile();
      return methodWrapper;
    }
  }

  /**
   * Emits loadState, which saves pending changes, obtains a connection, selects the row by key,
   * fills the bean's CMP fields and finally calls ejbLoad.
   */
  public void appendLoadStateMethod() throws CompilationException
  {
    boolean oldMode = descriptor.getLockingMode() == 4;
    boolean pessi = descriptor.getLockingMode() == 1;
    descriptor.getIsolationSet();
    descriptor.getIsolationLevel();

    // The select statement is written into the generated source as a comment just above the
    // method.
    if(this.descriptor.isContainerManaged()){
      source.append("/*");
      source.append(persistenceManagerCompilation.table.getPreparedSelectStatement(true, null), true);
      source.append("*/\n");
    }

    source.append("public void loadState(ApplicationServerTransaction transaction) throws SQLException, ClassNotFoundException, java.io.IOException\n{\n");
    source.append("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"In loadState method, transaction = \" + transaction);\n");

    // The generated method sets validityCheck to the current time plus the descriptor's validity
    // timeout, appended as a long literal.
    if(descriptor.getValidityTimeout() > 0)
      source.append("this.validityCheck = getCurrentTime() + "+descriptor.getValidityTimeout()+"l;\n");

    if(this.descriptor.isContainerManaged())
    {
      // Pending dirty state is saved before reloading so the fresh read does not discard unsaved
      // changes.
      if(cmp2_0)
        source.append("if(object !=null && object.__dirty != 0) saveState(transaction);\n");
      else
        source.append("if(dirty != 0) saveState(transaction);\n");
      source.append("DataSourceConnection connection;\n\n");

      source.append("// add the try block to catch NPE seen in trade2 example\ntry {\n");
      // With exclusive access the connection is only a local variable, taken from the data source
      // container outside a transaction and from the transaction otherwise; without it, a
      // connection taken outside a transaction is also stored in this.connection.
      if(exclusiveAccess)
      {
        if(local)
          source.append("connection = transaction == null ? ((EntityEJBHome)getMyHome()).dataSourceContainer.getLocalConnection() : transaction.getLocalConnection(((EntityEJBHome)getMyHome()).dataSourceContainer);\n");
        else
          source.append("connection = transaction == null ? ((EntityEJBHome)getMyHome()).dataSourceContainer.getConnection() : transaction.getConnection(((EntityEJBHome)getMyHome()).dataSourceContainer);\n");
      }
      else
      {
        source.append("\nif(transaction == null)\n{\n");
        if(local)
          source.append("connection = this.connection = ((EntityEJBHome) getMyHome()).dataSourceContainer.getLocalConnection();\n");
        else
          source.append("connection = this.connection = ((EntityEJBHome) getMyHome()).dataSourceContainer.getConnection();\n");
        source.append("}\nelse\n{\n");
        if(local)
          source.append("connection = transaction.getLocalConnection(((EntityEJBHome) getMyHome()).dataSourceContainer);\n");
        else
          source.append("connection = transaction.getConnection(((EntityEJBHome) getMyHome()).dataSourceContainer);\n");
        source.append("}\n\n");
      }
      // A NullPointerException while getting the connection is printed to standard output and
      // rethrown.
      source.append("// the following are for catching NPE seen under stress\n} catch (NullPointerException npe) {\nnpe.printStackTrace(System.out);\nthrow npe;\n}\n\n");

      source.append("try\n{\n");

      source.append("if(com.dorbevel.server.ApplicationServer.DEBUG)  debug(\"loadState: Just obtained the connection, connection = \" + connection);\n");

      // Outside a transaction, or after a pessimistic finder set finderSFUPessimisticFlag, the
      // older select statement is used; otherwise the current select statement is prepared under
      // the name statement.
      source.append("Flag statementCached = new Flag(false);\n PreparedStatement statement = null;\n");

      source.append("if(transaction == null || finderSFUPessimisticFlag)\n");
      source.append("statement = connection.getCustomStatement(statementCached,\"");
      source.append(this.persistenceManagerCompilation.table.getPreparedSelectStatementOld(true), true);
      source.append("\");\n");
      source.append("else\n");
      source.append("statement = connection.getCustomStatement(statementCached,\"");
      source.append(this.persistenceManagerCompilation.table.getPreparedSelectStatement(true, "statement"), true);
      if(pessi)
        source.append("if(com.dorbevel.server.ApplicationServer.QUERY_TIMEOUT) statement.setQueryTimeout("+(descriptor.getCallTimeout() / 1000)+");\n");

      source.append("if(com.dorbevel.server.ApplicationServer.DEBUG)  debug(\"loadState: Just got the prepared statement method, statement = \" + statement);\n");

      {
        // Key parameters are bound in order: a single key converted from the primary key class to
        // the key field's type, or each __ field of a compound key; TableIteration tracks
        // parameter positions.
        TableIteration findTableIteration = new TableIteration();

        if(descriptor.getPrimaryKeyField() != null ||
           descriptor.isAutomaticIdentity())
        {
          persistenceManagerCompilation.table.appendPreparedSet(source, false, "statement", descriptor.getPrimaryKey().getType(), findTableIteration, ClassUtils.getConvertSource("this.primaryKey", descriptor.getPrimaryKeyClass(), descriptor.getPrimaryKey().getType()), descriptor.getPrimaryKey(), "context", true);
        }
        else
        {
          Iterator iterator = this.descriptor.getPrimaryKey().getPropertyFields().iterator();

          while(iterator.hasNext()){
            ContainerManagedField field = (ContainerManagedField)iterator.next();

            this.persistenceManagerCompilation.table.appendPreparedSet(source, false, "statement", field.getType(), findTableIteration, "__"+field.getName(), field, "context", true);
          }
        }
      }

      // When no row is found, the result set is closed, the connection is released only if it came
      // from outside a transaction, and NoSuchEntityException (local) or NoSuchObjectException
      // (remote) is thrown with the key text.
      source.append(
        "ResultSet set = statement.executeQuery();\n"+
        "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"loadState: executed the querry = \");\n"+
        "if(!set.next())\n"+
        "{\n"+
        "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"loadState: execute returned no rows  \");\n"+
        "set.close();\n"+
        "if(transaction == null)\n"+
        "{\n");

        source.append(
        "connection.release();\n"+
        "}\n"+
        "connection = null;\n");
        if(!descriptor.hasExclusiveWriteAccess())
          source.append("this.connection = null;\n");
        if(local)
          source.append("throw new javax.ejb.NoSuchEntityException(String.valueOf(this.getPrimaryKey()));\n");
        else
          source.append("throw new java.rmi.NoSuchObjectException(String.valueOf(this.getPrimaryKey()));\n");

      source.append("}\n\n");

      // Key fields are copied into the bean and ejbActivate is called before the columns are read
      // into it.
      appendObjectInit(source, "this");

      // A fresh TableIteration restarts column positions for reading the result set.
      TableIteration getterTableIteration = new TableIteration();

      Iterator iterator = this.descriptor.getContainerManagedFields().
        iterator();

      while(iterator.hasNext()){
        ContainerManagedField field = (ContainerManagedField)iterator.next();

        // Each CMP field is read into this.object.<field> by the static getter emitter, using
        // positional column access.
        appendJDBCGetterMethod(this.local,
                               "this.object."+field.getName(),
                               source,
                               false,
                               "set",
                               field,
                               getterTableIteration,
                               this.home.beanCompilation,
                               "context",
                               null);
      }

      // After success the lazy flag is cleared; the finally block releases only a connection
      // obtained outside a transaction.
      source.append(
        "setLazy(false);\n"+
        "set.close();\n"+
        "}\n"+
        "finally\n"+
        "{\n"+
        "if(transaction == null && connection != null)\n"+
        "{\n");

      source.append("connection.release();\n"+
                    "connection = null;\n");

        if(!exclusiveAccess)
          source.append("this.connection = null;\n");

      source.append("}\n"+
        "}\n");
    }
    else
    {
      // Bean-managed beans skip all SQL and only clear the lazy flag before ejbLoad.
      source.append("setLazy(false);\n");
    }

    source.append("object.ejbLoad();\n");
    source.append("}\n\n");
  }

  /**
   * Convenience overload that passes byName false, so columns are read by position.
   */
  public static void appendJDBCGetterMethod(boolean _local,
                                            String destination,
                                            ByteString source,
                                            boolean home,
                                            String setName,
                                            ContainerManagedField field,
                                            TableIteration tableIteration,
                                            EntityBeanCompilation compilation,
                                            String contextName,
                                            ORCompilation orCompilation
                                            )
    throws CompilationException{

      appendJDBCGetterMethod(_local, destination, source, home, setName, field, tableIteration, compilation
                             , contextName, false, orCompilation);

  }

  /**
   * Static Class caches filled on first use through lookupClass, which turns a
   * ClassNotFoundException into NoClassDefFoundError.
   */
  private static Class ejbLocalObjectClass;
  private static Class ejbObjectClass;
  private static Class entityContextClass;
  private static Class resultSetClass;
  private static Class vectorClass;
  private static Class stringClass;
  private static Class dateClass;
  private static Class internetAddressClass;
  private static Class sqlDateClass;
  private static Class timestampClass;
  private static Class timeClass;
  private static Class bigDecimalClass;
  private static Class blobClass;
  private static Class clobClass;
  private static Class localeClass;
  private static Class bigIntegerClass;

  private static Class integerClass;
  private static Class characterClass;
  private static Class shortClass;
  private static Class longClass;
  private static Class floatClass;
  private static Class doubleClass;
  private static Class byteClass;
  private static Class booleanClass;

  private static Class byteArrayClass;
  private static Class charArrayClass;
  private static Class collectionClass;
  private static Class setClass;

  /**
   * Emits code that assigns one field's value from the result set named setName into destination,
   * choosing by persistence manager or persistence type and advancing tableIteration by the
   * columns it consumes.
   */
  public static void appendJDBCGetterMethod(boolean _local,
                                            String destination,
                                            ByteString source,
                                            boolean home,
                                            String setName,
                                            ContainerManagedField field,
                                            TableIteration tableIteration,
                                            EntityBeanCompilation compilation,
                                            String contextName,
                                            boolean byName,
                                            ORCompilation orCompilation)
    throws CompilationException
  {
    // Fields typed as EntityContext are not read from the database.
    if(field.getType() == (entityContextClass == null ? (entityContextClass = lookupClass("javax.ejb.EntityContext")) : entityContextClass))
      return;

    // A field with its own persistence manager is read through the manager referenced as a static
    // of the home; for an int field without getPrimitive this gives
    // ((Integer)Home._FIELD_PERSISTENCEMANAGER0.get(set)).intValue().
    if(field.getPersistenceManager() != null)
    {
      Class type = field.getType();
      DependentCompilation dependent = compilation.compilation.getDependent(type.getName());
      String castName = dependent == null ? ClassUtils.getSourceNotation(type, 0) : dependent.getName();
      String varName = compilation.getFieldPersistenceManagerReference(field.getCompoundName());

      if(type.isPrimitive())
      {
        boolean hasPrimitiveGetter = false;

        try
        {
          // getPrimitive(ResultSet) is used only when the manager declares it and its return type
          // is assignable to the field type; otherwise the boxed value from get is unboxed.
          Method method = field.getPersistenceManager().getClass().getMethod("getPrimitive", new Class[]{resultSetClass == null ? (resultSetClass = lookupClass("java.sql.ResultSet")) : resultSetClass});
          if(type.isAssignableFrom(method.getReturnType()))
            hasPrimitiveGetter = true;
        }
        catch (NoSuchMethodException ex)
        {
        }

        if(hasPrimitiveGetter)
        {
          source.append(destination+" = ("+castName+")"+compilation.home.getName()+"."+varName+".getPrimitive(" + setName + ");\n");
        }
        else if(type == boolean.class)
          source.append(destination+" = ((Boolean)"+compilation.home.getName()+"."+varName+".get(" + setName + ")).booleanValue();\n");
        else if(type == byte.class)
          source.append(destination+" = ((Byte)"+compilation.home.getName()+"."+varName+".get(" + setName + ")).byteValue();\n");
        else if(type == short.class)
          source.append(destination+" = ((Short)"+compilation.home.getName()+"."+varName+".get(" + setName + ")).shortValue();\n");
        else if(type == char.class)
          source.append(destination+" = ((Character)"+compilation.home.getName()+"."+varName+".get(" + setName + ")).charValue();\n");
        else if(type == int.class)
          source.append(destination+" = ((Integer)"+compilation.home.getName()+"."+varName+".get(" + setName + ")).intValue();\n");
        else if(type == float.class)
          source.append(destination+" = ((Float)"+compilation.home.getName()+"."+varName+".get(" + setName + ")).floatValue();\n");
        else if(type == long.class)
          source.append(destination+" = ((Long)"+compilation.home.getName()+"."+varName+".get(" + setName + ")).longValue();\n");
        else if(type == double.class)
          source.append(destination+" = ((Double)"+compilation.home.getName()+"."+varName+".get(" + setName + ")).doubleValue();\n");
        else
          throw new InternalError("Unsupported type: "+type);
      }
      else
      {
        source.append(destination.toString()+" = ("+castName+")"+compilation.home.getName()+"."+varName+".get(" + setName + ");\n");
      }

      // Positions are reserved for every column the manager declares so following fields get
      // correct indexes.
      Iterator iterator = field.getPersistenceManager().getColumns() == null ? null : field.getPersistenceManager().getColumns().keySet().iterator();

      while(iterator != null && iterator.hasNext())
        tableIteration.getNextPos((String)iterator.next(), 1);

      return;
    }
    try
    {
      // Types -1 and 9 emit nothing; unknown types throw a CompilationException.
      switch(field.getPersistenceType())
      {
        case -1:
        case 9:
          break;

        case 1: // single column
          {
            source.append(destination);
            source.append(" = ");
            // One position is reserved for the column; with byName the quoted column name is used
            // instead, so a String column NAME at position 3 yields set.getString(3), or
            // set.getString("NAME") by name.
            int pos = tableIteration.getNextPos(field.getDatabaseName(), 1);
            appendJDBCGetterMethodCore(_local, source, home, setName, field, byName ? ("\""+field.getDatabaseName()+"\"") : String.valueOf(pos), field.getType());
            source.append(";\n");
          }
          break;
        case 2: // struct filled through its property setters
          {
            Iterator iterator = field.getPropertyFields().iterator();
            Class type = field.getType();
            DependentCompilation dependent = compilation.compilation.getDependent(type.getName());
            String className = dependent == null ? type.getName() : dependent.getName();

            source.append("{\n");
            source.append(destination+" = new "+className+"();\n");
            while(iterator.hasNext()){
              ContainerManagedField propertyField = (ContainerManagedField)iterator.next();
              boolean handled = false;

              // The property that is the OR peer's relation is set to the context's EJB object
              // instead of being read, so it consumes no column.
              if(orCompilation != null &&
                 orCompilation.mapping.peer != null &&
                 orCompilation.mapping.peer.getRelation() != null &&
                 propertyField.getName().equals(orCompilation.mapping.peer.getRelation().getName())
              ){
                source.append(destination + "." + propertyField.getPropertyDescriptor().getWriteMethod().getName() + "((" + propertyField.getType().getName() + ")" + contextName + ".getEJBObject());\n");

                handled = true;
              }

              if(!handled){
                // getNextID keeps temporary names unique across nested and repeated expansions;
                // the property is read recursively into the temporary and then passed to its
                // setter.
                String tempInstanceName = "__propertyTemp"+ClassCompilation.getNextID();

                source.append(propertyField.getType().getName()+" "+tempInstanceName+";\n");
                appendJDBCGetterMethod(_local,
                                       tempInstanceName,
                                       source,
                                       home,
                                       setName,
                                       propertyField,
                                       tableIteration,
                                       compilation,
                                       contextName,
                                       null);

                source.append(destination+"."+propertyField.getPropertyDescriptor().getWriteMethod().getName()+"("+tempInstanceName+");\n");
              }
            }
            source.append("}\n\n");
          }
          break;
        // Like type 2, but each value is assigned directly to the public field rather than through
        // a setter.
        case 3: // struct filled through its public fields
          {
            Iterator iterator = field.getPropertyFields().iterator();

            DependentCompilation dependent = compilation.compilation.getDependent(field.getType().getName());
            String className = dependent == null ? field.getType().getName() : dependent.getName();

            source.append("{\n");
            source.append(destination+" = new "+className+"();\n");
            while(iterator.hasNext()){
              String tempInstanceName = "__fieldTemp"+ClassCompilation.getNextID();

              ContainerManagedField propertyField = (ContainerManagedField)iterator.next();

              source.append(propertyField.getType().getName()+" "+tempInstanceName+";\n");
              appendJDBCGetterMethod(_local,
                                     tempInstanceName,
                                     source,
                                     home,
                                     setName,
                                     propertyField,
                                     tableIteration,
                                     compilation,
                                     contextName,
                                     null);
              source.append(destination+"."+propertyField.getFieldDescriptor().getName()+" = "+tempInstanceName+";\n");
            }

            source.append("}\n\n");
          }
          break;

        case 4: // EJB reference
          {
              // If the referenced bean is not an entity, the reference home is cleared and
              // reinitialized; if that fails, this method re-enters with the same arguments and
              // returns.
              BeanDescriptor bd = compilation.compilation.getContainer().
                  getBeanByLocation(field.getEJBReferenceHome());
              if (! (bd instanceof EntityBeanDescriptor)) {
                 field.setEJBReferenceHome(null);
                 if (field.initializeEJBReferenceHome(compilation.compilation.
                      getContainer()))
                   bd = compilation.container.getBeanByLocation(field.
                       getEJBReferenceHome());
                 else {
                    appendJDBCGetterMethod(_local,
                                        destination,
                                        source,
                                        home,
                                        setName,
                                        field,
                                        tableIteration,
                                        compilation,
                                        contextName,
                                        byName,
                                        orCompilation);
                    return;
                 }
              }

            EntityBeanDescriptor descriptor = (EntityBeanDescriptor) bd;

            // The field type must be exactly the referenced entity's local or remote interface.
            if(field.getType() != descriptor.getLocal() && field.getType() != descriptor.getRemote())
              throw new CompilationException(field.getName()+" cannot be an EJB reference to entity '"+descriptor.getName()+"', it's type must be either a local or remote interface of that entity, not: '"+field.getType().getName()+"'");

            descriptor.getFindByPrimaryKeyMethod(field.getType() == descriptor.getLocal());

            // Synthetic reference fields emit no code.
            if(!field.isSynthetic())
            {
              source.append("try\n{\n");
              Class primaryKeyType = descriptor.getPrimaryKey().getType();

              String primaryKeyVar = "primaryKey"+ClassCompilation.getNextID();

              // The referenced key is read into a temporary initialized with its type's default
              // value, using the reference's key field getter.
              source.append(primaryKeyType.getName()+" "+primaryKeyVar+" = "+ClassUtils.getDefaultValue(primaryKeyType)+";\n");

              ContainerManagedField ejbReferenceField = field.getEJBReferenceField();

              appendJDBCGetterMethod(_local,
                                     primaryKeyVar,
                                     source,
                                     home,
                                     setName,
                                     ejbReferenceField,
                                     tableIteration,
                                     compilation,
                                     contextName,
                                     null);

              // Null detection: non-primitive keys, or any key when zero counts as null, compare
              // the temporary with the default value; otherwise the result set's wasNull() is
              // checked.
              if(!primaryKeyType.isPrimitive() || compilation.getContainer().getConfig().getTreatZeroAsNull())
                source.append("if("+primaryKeyVar+" != "+ClassUtils.getDefaultValue(primaryKeyType)+"");
              else
                source.append("if(!"+setName+".wasNull()");

              // For a public-field key, the first key property gets the same null test appended.
              if(ejbReferenceField.getPersistenceType() == 3 &&
                 !ejbReferenceField.getPropertyFields().isEmpty()){
                ContainerManagedField firstPropertyField = (ContainerManagedField)
                  ejbReferenceField.getPropertyFields().iterator().next();

                if(!firstPropertyField.getType().isPrimitive() ||
                   compilation.getContainer().getConfig().getTreatZeroAsNull())
                  source.append(" && "+primaryKeyVar+"."+firstPropertyField.getName()+" != "+ClassUtils.getDefaultValue(firstPropertyField.getType()));
                else
                  source.append(" && !"+setName+".wasNull()");
              }

              source.append(")\n{\n");

              // From a home the peer home comes from this.getHome; from a wrapper it comes through
              // the context's local home if present, else its remote home; the boolean passed is
              // whether the field type is an EJBLocalObject.
              source.append("com.dorbevel.server.ejb.EntityContainer peerHome;\n");

              if(home)
              {
                source.append("peerHome = ");
                source.append("(com.dorbevel.server.ejb.EntityContainer) this.getHome(\""+field.getEJBReferenceHome()+"\", "+((ejbLocalObjectClass == null ? (ejbLocalObjectClass = lookupClass("javax.ejb.EJBLocalObject")) : ejbLocalObjectClass).isAssignableFrom(field.getType()))+");\n");
              }
              else
              {
                source.append("if (this.context.localHome != null) {\n");
                source.append("peerHome = ");
                source.append("(com.dorbevel.server.ejb.EntityContainer) this.context.localHome.getHome(\""+field.getEJBReferenceHome()+"\", "+((ejbLocalObjectClass == null ? (ejbLocalObjectClass = lookupClass("javax.ejb.EJBLocalObject")) : ejbLocalObjectClass).isAssignableFrom(field.getType()))+");\n");

                source.append("} else {\n");
                source.append("peerHome = ");
                source.append("(com.dorbevel.server.ejb.EntityContainer) this.context.remoteHome.getHome(\""+field.getEJBReferenceHome()+"\", "+((ejbLocalObjectClass == null ? (ejbLocalObjectClass = lookupClass("javax.ejb.EJBLocalObject")) : ejbLocalObjectClass).isAssignableFrom(field.getType()))+");\n");
                source.append("}\n");
              }

              source.append(destination);
              source.append(" = ("+ClassUtils.getSourceNotation(field.getType(), 0)+")");
              // The reference resolves through the peer home by key converted to the referenced
              // key class; a null key or a NullPointerException in the block leaves destination
              // null.
              source.append("peerHome.getWrapperByPK(transaction, "+ClassUtils.getConvertSource(primaryKeyVar, primaryKeyType, descriptor.getPrimaryKeyClass())+");\n");

              source.append("}\nelse\n{\n"+
                destination+" = null;\n"+
                "}\n");

              source.append("}\ncatch(NullPointerException t)\n");
              source.append("{\n"+
                destination+" = null;\n"+
                "}\n"+
                "\n");
            }
          }
          break;

        case 5: // list
          // Arrays are copied out of an ORList, Vector fields wrap the list in ORVector, and other
          // list types take the wrapper directly.
          if(field.getType().isArray())
            source.append("{\nORList __theList = new "+field.getORMapping().getWrapperName()+"(context);\n"+destination+" = ("+ClassUtils.getSourceNotation(field.getType(), 0)+")__theList.toArray(new "+ClassUtils.getSourceNotation(field.getType(), -1)+"[__theList.size()]);\n"+"}\n"+"\n");
          else if(field.getType() == (vectorClass == null ? (vectorClass = lookupClass("java.util.Vector")) : vectorClass))
            source.append(destination+" = new ORVector(new "+field.getORMapping().getWrapperName()+"("+contextName+"));\n");
          else
            source.append(destination+" = new "+field.getORMapping().getWrapperName()+"("+contextName+");\n");
          break;

        case 7: // set
          source.append(destination+" = new "+field.getORMapping().getWrapperName()+"("+contextName+");\n");
          break;

        case 8: // collection
          source.append(destination+" = new "+field.getORMapping().getWrapperName()+"("+contextName+");\n");
          break;

        default:
          throw new CompilationException("Unknown persistence mode: "+field.getPersistenceType());
      }
    }
    catch(InstantiationException e)
    {
      throw new CompilationException(e.getMessage());
    }
  }

  /**
   * Emits a single-column read expression, where databaseName is either a position or a quoted
   * name; most branches append an opening call and the final line closes it, e.g. long at position
   * 2 gives set.getLong(2).
   */
  public static void appendJDBCGetterMethodCore(boolean _local,
                                                ByteString source,
                                                boolean home,
                                                String setName,
                                                ContainerManagedField field,
                                                String databaseName,
                                                Class propertyType)
  {
    // Branches that build a complete expression themselves set wasObject so no closing argument is
    // appended.
    boolean wasObject = false;

    if(propertyType == int.class)
      source.append(setName+".getInt(");
    else if(propertyType == char.class){
      // char goes through an EJBUtils helper given the result set and column.
      source.append("com.dorbevel.server.ejb.EJBUtils.getChar("+setName+", "+databaseName+")");

      wasObject = true;
    }
    else if(propertyType == short.class)
      source.append(setName+".getShort(");
    else if(propertyType == long.class)
      source.append(setName+".getLong(");
    else if(propertyType == float.class)
      source.append(setName+".getFloat(");
    else if(propertyType == double.class)
      source.append(setName+".getDouble(");
    else if(propertyType == byte.class)
      source.append(setName+".getByte(");
    else if(propertyType == boolean.class)
      source.append(setName+".getBoolean(");
    else if(propertyType == (stringClass == null ? (stringClass = lookupClass("java.lang.String")) : stringClass))
      source.append(setName+".getString(");
    else if(propertyType == (dateClass == null ? (dateClass = lookupClass("java.util.Date")) : dateClass))
    {
      // java.util.Date is read as a timestamp and converted.
      source.append("com.dorbevel.util.ObjectUtils.toDate("+setName+".getTimestamp("+databaseName+"))");
      wasObject = true;
    }
    else if(propertyType == (internetAddressClass == null ? (internetAddressClass = lookupClass("javax.mail.internet.InternetAddress")) : internetAddressClass))
    {
      source.append("com.dorbevel.util.ObjectUtils.toInternetAddress("+setName+".getString("+databaseName+"))");
      wasObject = true;
    }
    else if(propertyType == (sqlDateClass == null ? (sqlDateClass = lookupClass("java.sql.Date")) : sqlDateClass))
      source.append(setName+".getDate(");
    else if(propertyType == (timestampClass == null ? (timestampClass = lookupClass("java.sql.Timestamp")) : timestampClass))
      source.append(setName+".getTimestamp(");
    else if(propertyType == (timeClass == null ? (timeClass = lookupClass("java.sql.Time")) : timeClass))
      source.append(setName+".getTime(");
    else if(propertyType == (bigDecimalClass == null ? (bigDecimalClass = lookupClass("java.math.BigDecimal")) : bigDecimalClass))
      source.append(setName+".getBigDecimal(");
    else if(propertyType == (blobClass == null ? (blobClass = lookupClass("java.sql.Blob")) : blobClass))
      source.append(setName+".getBlob(");
    else if(propertyType == (clobClass == null ? (clobClass = lookupClass("java.sql.Clob")) : clobClass))
      source.append(setName+".getClob(");
    else if(propertyType == (localeClass == null ? (localeClass = lookupClass("java.util.Locale")) : localeClass))
    {
      source.append("com.dorbevel.util.ObjectUtils.toLocale("+setName+".getString("+databaseName+"))");
      wasObject = true;
    }
    else if(propertyType == (bigIntegerClass == null ? (bigIntegerClass = lookupClass("java.math.BigInteger")) : bigIntegerClass))
    {
      source.append("com.dorbevel.util.ObjectUtils.toBigInteger("+setName+".getString("+databaseName+"))");
      wasObject = true;
    }
    else if(propertyType == (integerClass == null ? (integerClass = lookupClass("java.lang.Integer")) : integerClass))
      source.append("EJBUtils.getInteger("+setName+", ");
    else if(propertyType == (characterClass == null ? (characterClass = lookupClass("java.lang.Character")) : characterClass))
      source.append("EJBUtils.getCharacter("+setName+", ");
    else if(propertyType == (shortClass == null ? (shortClass = lookupClass("java.lang.Short")) : shortClass))
      source.append("EJBUtils.getShort("+setName+", ");
    else if(propertyType == (longClass == null ? (longClass = lookupClass("java.lang.Long")) : longClass))
      source.append("EJBUtils.getLong("+setName+", ");
    else if(propertyType == (floatClass == null ? (floatClass = lookupClass("java.lang.Float")) : floatClass))
      source.append("EJBUtils.getFloat("+setName+", ");
    else if(propertyType == (doubleClass == null ? (doubleClass = lookupClass("java.lang.Double")) : doubleClass))
      source.append("EJBUtils.getDouble("+setName+", ");
    else if(propertyType == (byteClass == null ? (byteClass = lookupClass("java.lang.Byte")) : byteClass))
      source.append("EJBUtils.getByte("+setName+", ");
    else if(propertyType == (booleanClass == null ? (booleanClass = lookupClass("java.lang.Boolean")) : booleanClass))
      source.append("EJBUtils.getBoolean("+setName+", ");
    else if(propertyType == (byteArrayClass == null ? (byteArrayClass = lookupClass("[B")) : byteArrayClass))
    {
      // byte[] and char[] are read from the binary or character stream and collected by
      // EJBUtils.getContent.
      source.append("EJBUtils.getContent("+setName+".getBinaryStream("+databaseName+"))");
      wasObject = true;
    }

    else if(propertyType == (charArrayClass == null ? (charArrayClass = lookupClass("[C")) : charArrayClass))
    {
      source.append("EJBUtils.getContent("+setName+".getCharacterStream("+databaseName+"))");
      wasObject = true;
    }
    else
    {
      // Any other type is deserialized from the column's binary stream, using this in home code or
      // the context's local or remote home otherwise.
      if(_local)
      {
        source.append("("+ClassUtils.getSourceNotation(propertyType, 0)+")com.dorbevel.server.ejb.EntityEJBObject.deSerialize("+ (home ? "this" : "this.context.localHome")+", "+setName+".getBinaryStream("+databaseName+"))");
      }
      else
      {
        source.append("("+ClassUtils.getSourceNotation(propertyType, 0)+")com.dorbevel.server.ejb.EntityEJBObject.deSerialize("+ (home ? "this" : "this.context.remoteHome")+", "+setName+".getBinaryStream("+databaseName+"))");
      }

      wasObject = true;
    }

    if(!wasObject)
      source.append(databaseName+")");
  }

  /**
   * Emits saveState, which calls ejbStore and writes dirty CMP fields, and
   * updateFieldsBeforeLoadState, which writes dirty fields using the thread's transaction.
   */
  public void appendSaveStateMethod()
    throws CompilationException
  {
    boolean oldMode = descriptor.getLockingMode() == 4;
    boolean onlyUpdateEffected = descriptor.getUpdateOnlyAffected();
    boolean forceUpdate = descriptor.getForceUpdate();
    String quickHome = local ? "((EntityEJBHome)context.localHome)" : "((EntityEJBHome)context.remoteHome)";
    // onlyKey is true for a CMP bean with no non-key columns and no OR mapping; then no connection
    // or SQL is emitted.
    boolean onlyKey = descriptor.isContainerManaged() ? persistenceManagerCompilation.table.getFieldCount(false) == 0 && !containsORMapping : false;

    // The update statement is emitted as a comment only when non-key columns exist.
    if(descriptor.isContainerManaged() && persistenceManagerCompilation.table.getFieldCount(false) > 0)
    {
      source.append("// ");
      source.append(persistenceManagerCompilation.table.getPreparedUpdateStatement(true), true);
      source.append("\n");
    }

    source.append("public void saveState(ApplicationServerTransaction transaction) throws java.rmi.RemoteException\n");
    source.append("{\n");

    // A lazy wrapper or one without a bean object has nothing to save.
    source.append(
      "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"In saveState method, transaction = \" + transaction);\n"+
      "// isLazy is true only when wrapper acquired from getWrapperByPK and loadState is not invoked.\n"+
      "if (this.isLazy()) return;\n"+
      "if(object == null) return;\n");

    // For local CMP 2.0 beans with OR mappings, transaction-scoped Collection or Set wrappers get
    // hardChecks set and are detached before storing.
    if(containerManagedFields != null && containsORMapping && local && descriptor.isCMP2_0())
    {
      for(int i=0; i < containerManagedFields.length;i++)
      {
        ContainerManagedField field = containerManagedFields[i];

        if(!field.isSynthetic() && field.getORMapping() != null && (field.getType() == (collectionClass == null ? (collectionClass = lookupClass("java.util.Collection")) : collectionClass) || field.getType() == (setClass == null ? (setClass = lookupClass("java.util.Set")) : setClass)))
        {
          source.append("if(this.object.__txscoped__"+field.getName()+" != null)\n"+
            "{\n"+
            "this.object.__txscoped__"+field.getName()+".hardChecks = true;\n"+
            "this.object.__txscoped__"+field.getName()+" = null;\n"+
            "}\n"+
            "\n");
        }
      }
    }

    // With isModified, ejbStore runs only when it reports a change, and 0xffffffff sets all 32
    // dirty bits so every field is written.
    if(hasIsModifiedMethod)
    {
      source.append("if(object.isModified())\n{\nobject.ejbStore();\n");

      if(cmp2_0)
        source.append("object.__dirty = 0xffffffff;\n");
      else
        source.append("this.dirty = 0xffffffff;\n");
      source.append("}\n\n");
    }
    else
    {
      source.append("object.ejbStore();\n\n");
    }

    if(this.descriptor.isContainerManaged())
    {
      // Unless forceUpdate is set, nothing dirty means return before the read-only check; any
      // write attempt in locking mode 3 throws.
      if(!forceUpdate)
      {
        if(cmp2_0)
          source.append("if(object.__dirty == 0)\n");
        else
          source.append("if(this.dirty == 0)\n");
        source.append("\treturn;\n\n");
      }

      if(local)
        source.append("if(context.localHome.getLockingMode() == 3)\n");
      else
        source.append("if(context.remoteHome.getLockingMode() == 3)\n");

      source.append("  throw new java.lang.UnsupportedOperationException(\"You are not supposed to change anything in a read-only bean\");\n\n");
    }

    // Without isModified, the dirty bits are copied into a local named dirty and cleared before
    // the store code is appended.
    if(!hasIsModifiedMethod)
      if(descriptor.isContainerManaged()){
        if(cmp2_0)
          source.append(
          "\nint dirty = object.__dirty;\n"+
          "object.__dirty = 0;\n");
        else
          source.append(
          "\nint dirty = this.dirty;\n"+
          "this.dirty = 0;\n");
      }

    // The connection comes from the transaction if there is one; otherwise it is taken from the
    // data source container and released after storing.
    if(descriptor.isContainerManaged() && !onlyKey)
    {
      if(local)
        source.append("DataSourceConnection connection = transaction == null ? ((EntityEJBHome)context.localHome).dataSourceContainer.getLocalConnection() : transaction.getLocalConnection(((EntityEJBHome)context.localHome).dataSourceContainer);\n");
      else
        source.append("DataSourceConnection connection = transaction == null ? ((EntityEJBHome)context.remoteHome).dataSourceContainer.getConnection() : transaction.getConnection(((EntityEJBHome)context.remoteHome).dataSourceContainer);\n");

      source.append("try\n{\n");

      persistenceManagerCompilation.appendEJBStoreCode(source, onlyUpdateEffected);
      source.append(
      "if(transaction == null)\n"+
      "{\n"+
      "connection.release();\n"+
      "connection = null;\n");
        if(!descriptor.hasExclusiveWriteAccess())
          source.append("this.connection = null;\n");
      source.append("}\n");
      // On SQLException, locking mode 4 removes this wrapper from the home's instances under their
      // lock; then the context is released, the transaction rolled back, the error logged, the
      // connection closed when the thread has no transaction, and an EJBException thrown.
      source.append("}\n"+
        "catch(SQLException e)\n"+
        "{\n");
        if(oldMode)
        {
          source.append("synchronized("+quickHome+".instances)\n"+
            "{\n"+
            quickHome+".removeInstance(this);\n"+
            "}\n"
          );
        }

      source.append("releaseContext(false);\n"+
                    BeanMethodCompilation.getRollbackTransaction("\"Database error: \" + e", "e", "transaction")+
                    quickHome+".log(e);\n" +
                    "if (ThreadState.getCurrentState().transaction == null) { \n"+
                    "connection.close(true);\n"+
                    "connection = null;\n"+
                    "}\n");
      if(!descriptor.hasExclusiveWriteAccess())
        source.append("this.connection = null;\n");
      source.append("throw new EJBException(\"Error saving state: \" + e.getMessage());\n"+
                    "}\n");
    }

    // stateChanged is reached only after the store path completes; the early returns skip it.
    source.append("stateChanged(transaction);\n\n"+
                  "}\n");


    // This repeats saveState's dirty check and store, but takes the transaction from ThreadState
    // and never calls ejbStore, isModified or stateChanged. A connection it obtains outside a
    // transaction is released when the store finishes.
    source.append("public void updateFieldsBeforeLoadState() \n");
    // The connection is declared up front so the finally block can test and release it.
    source.append("{\nDataSourceConnection connection = null;\n");
    source.append("debug(\"In insertCMR method, transaction = \" + transaction);\n");
    source.append("if(object == null) return;\n");

    if(containerManagedFields != null && containsORMapping && local && descriptor.isCMP2_0())
    {
      for(int i=0; i < containerManagedFields.length;i++)
      {
        ContainerManagedField field = containerManagedFields[i];

        if(!field.isSynthetic() && field.getORMapping() != null && (field.getType() == (collectionClass == null ? (collectionClass = lookupClass("java.util.Collection")) : collectionClass) || field.getType() == (setClass == null ? (setClass = lookupClass("java.util.Set")) : setClass)))
        {
          source.append("if(this.object.__txscoped__"+field.getName()+" != null)\n"+
            "{\n"+
            "this.object.__txscoped__"+field.getName()+".hardChecks = true;\n"+
            "this.object.__txscoped__"+field.getName()+" = null;\n"+
            "}\n"+
            "\n");
        }
      }
    }

    if(this.descriptor.isContainerManaged())
    {
      if(!forceUpdate)
      {
        if(cmp2_0)
          source.append("if(object.__dirty == 0)\n");
        else
          source.append("if(this.dirty == 0)\n");
        source.append("\treturn;\n\n");
      }

      // locking mode 3 is read-only
      source.append(
        "if ("+quickHome+".getLockingMode() == "+
        3+")\n"+
        "  throw new java.lang.UnsupportedOperationException(\"You are not supposed to change anything in a read-only bean\");\n"+
        "\n");
    }

    if(!hasIsModifiedMethod)
      if(descriptor.isContainerManaged()){
        if(cmp2_0)
          source.append(
          "\nint dirty = object.__dirty;\n"+
          "object.__dirty = 0;\n");
        else
          source.append(
          "\nint dirty = this.dirty;\n"+
          "this.dirty = 0;\n");
      }

    if (descriptor.isContainerManaged() && !onlyKey) {
      // The transaction comes from the current ThreadState rather than a parameter.
      source.append("ApplicationServerTransaction transaction=ThreadState.getCurrentState().transaction;\n");
      // For remote views, getting the connection can throw RemoteException. That exception is
      // printed, the dirty bits are restored and an EJBException is thrown.
      if(!local)
        source.append("try{\n");
      source.append("connection = transaction == null ? "+quickHome+".dataSourceContainer."+(local ? "getLocal" : "get")+"Connection() : transaction."+(local ? "getLocal" : "get")+"Connection("+quickHome+".dataSourceContainer);\n");

      // Remote views restore the cleared dirty bits by OR-ing the local copy back before throwing,
      // when that copy exists.
      if(!local)
        source.append("}catch(java.rmi.RemoteException re){\nre.printStackTrace();\n"+
                      (hasIsModifiedMethod ? "" : (cmp2_0 ? "object.__dirty |= dirty;\n" : "this.dirty |= dirty;\n"))+
                      "throw new EJBException(\"Error saving state: \" + re.getMessage());\n"+
                      "}\n");
      source.append(
        "try\n"+
        "{\n");

        persistenceManagerCompilation.appendEJBStoreCode(source, onlyUpdateEffected);

      source.append(
        "}\n"+
        "catch(SQLException e)\n"+
        "{\n");

      // SQL errors become EJBException; the finally block releases a connection taken outside a
      // transaction, ignoring release errors.
      source.append(
      "throw new EJBException(\"Error saving state: \" + e.getMessage());\n"+
      "}\n"+
      "finally\n"+
      "{\n"+
      "if(transaction == null && connection != null)\n"+
      "{\n"+
      "try { connection.release(); } catch(Exception re) { }\n"+
      "connection = null;\n"+
      "}\n"+
      "}\n"
      );
    }

    source.append("}\n");
  }

  /**
   * Emits getPrimaryKey, which fails while the key is still unset, as happens inside ejbCreate.
   */
  public void appendGetPrimaryKeyMethod()
  {
    source.append("\npublic Object getPrimaryKey()\n{\n");

    if(descriptor.isContainerManaged() &&
       descriptor.getPrimaryKeyField() == null &&
       !descriptor.isAutomaticIdentity()){
      // For compound keys, all fields equal to their defaults means unset; with key fields a and b
      // this emits if(__a == Da && __b == Db) throw, then builds a new key and copies __a and __b
      // into it.
      Iterator iterator = this.descriptor.getPrimaryKey().getPropertyFields().iterator();

      boolean first = true;

      ByteString fillSource = new ByteString(100);

      source.append("if(");

      while(iterator.hasNext()){
        ContainerManagedField field = (ContainerManagedField)iterator.next();

        if(!first)
          source.append(" && ");

        source.append("__" + field.getName() + " == " + ClassUtils.getDefaultValue(field.getType()));
        fillSource.append("key."+field.getName()+" = " + "__" + field.getName() + ";\n");
        first = false;
      }

      source.append(
      ") com.dorbevel.server.ejb.EJBUtils.throwGetPrimaryKeyInEJBCreateException();\n"+
      descriptor.getPrimaryKeyClassName() + " key = new " + descriptor.getPrimaryKeyClassName()+"();\n");
      source.append(fillSource);
      source.append("return key;\n");
    }else{

      // Single keys treat a null primaryKey as unset.
      source.append(
      "if(this.primaryKey == null) com.dorbevel.server.ejb.EJBUtils.throwGetPrimaryKeyInEJBCreateException();\n"+
      "return this.primaryKey;\n"
      );
    }

    source.append("}\n\n");
  }

  /**
   * Fails compilation when the descriptor has no primary key class.
   */
  public void checkPrimaryKeyIntegrity() throws CompilationException
  {
    Class primaryKeyClass = descriptor.getPrimaryKeyClass();
    descriptor.getEJBClass();

    if(primaryKeyClass == null)
      throw new CompilationException("PrimaryKey class not found/specified");
  }

  public void addGetTrailMethod()
  {
    source.append("\npublic com.dorbevel.server.ejb.EntityEJBObject __getTrail()\n{\nreturn this.trail;\n}\n");
  }

  /**
   * Emits reActivate, which loops until the wrapper has either a trail or a bean object, swapping
   * the thread's context container and restoring it in finally.
   */
  public void addReActivateMethod()
  {
    String quickHome = local ? "((EntityEJBHome)context.localHome)" : "((EntityEJBHome)context.remoteHome)";
    String homeField = local ? "context.localHome" : "context.remoteHome";
    boolean oldMode = descriptor.getLockingMode() == 4;

    // Under the home's instances lock, another wrapper registered for this key becomes the trail;
    // otherwise this wrapper registers itself. With a trail, startCall and endCall wait for its
    // call, and if the trail no longer matches instances.get(trail) it is dropped and the loop
    // retries.
    source.append(
      "protected void reActivate()"+(local ? "" : " throws java.rmi.RemoteException")+"\n"+
      "{\n"+
      "\n"+
      "ThreadState state = ThreadState.getCurrentState();\n"+
      "ContextContainer previousContainer = state.contextContainer;\n"+
      "try\n"+
      "{\n"+
      "state.contextContainer = this."+homeField+";\n"+
      "while(this.trail == null && this.object == null)\n"+
      "{\n"+
      "synchronized(((EntityEJBHome)"+quickHome+").instances)\n"+
      "{\n"+
      getName()+" instance = ("+getName()+")((EntityEJBHome)"+quickHome+").instances.get(this.getPrimaryKey());\n"+
      "if(instance != null && instance != this)\n"+
      "{\n"+
      "if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"reActivate: Just obtained wrapper instance is not same as this, so setting the trail\");\n"+
      "this.trail = instance;\n"+
      "}\n"+
      "else\n"+
      "{\n"+
      "this.trail = null;\n"+
      "((EntityEJBHome)"+quickHome+").addInstance(this);\n"+
      "}\n"+
      "}\n"+
      "if(this.trail != null)\n"+
      "{\n"+
     "boolean recursiveCall = this.trail.startCall"+(local ? "Local" : "")+"(state, "+descriptor.getCallTimeout()+"l, true);\n"+
      "synchronized(((EntityEJBHome)"+quickHome+").instances)\n"+
      "{\n"+
      "if(this.trail != ((EntityEJBHome)"+quickHome+").instances.get(this.trail))\n"+
      "{\n"+
      "this.trail.endCall"+(local ? "Local" : "")+"(recursiveCall);\n"+
      "this.trail = null;\n"+
      "continue;\n"+
      "}\n"+
      "else this.trail.endCall"+(local ? "Local" : "")+"(recursiveCall);\n"+
      "}\n"+
      "}\n"+
      "else\n"+
      "{\n");

      // Without a trail, a context instance is bound to this wrapper; exclusive access loads
      // through findExistingEntity and maps FinderException to NoSuchEntityException.
      if(descriptor.hasExclusiveWriteAccess())
        source.append("try\n{\n");

      source.append("DorbevelEntityContext context = (("+home.getName()+")this."+homeField+").get"+(local ? "Local" : "")+"ContextInstance(state);\n");

      if(local)
        source.append("context.localWrapper = this;\n");
      else
        source.append("context.remoteWrapper = this;\n");

      source.append(
        "this.object = ("+this.getCMPClassName()+")context.object;\n"+
        "this.context = context;\n");

      if(descriptor.hasExclusiveWriteAccess()){
        source.append(
          "(("+home.getName()+")"+quickHome+").findExistingEntity(this, ThreadState.getCurrentState().transaction);\n"+
          "}\n"+
          "catch(javax.ejb.FinderException e)\n"+
          "{\n");
            source.append("throw new javax.ejb.NoSuchEntityException(String.valueOf(this.getPrimaryKey()));\n");
          source.append(
          "}\n");

      }else{
        source.append("try\n{\n");

        // Without exclusive access the bean is initialized in place; any throwable clears the
        // object, unregisters the wrapper in locking mode 4, is logged and rethrown as a user
        // exception.
        this.appendObjectInit(source, "this");

        source.append(
          "}\n"+
          "catch(Throwable t)\n"+
          "{\n"+
          "this.object = null;\n");

          if(oldMode)
          {
            source.append("synchronized(((EntityEJBHome)"+quickHome+").instances)\n"+
              "{\n"+
              "((EntityEJBHome)"+quickHome+").removeInstance(this);\n"+
              "}\n");
          }

        source.append(quickHome+".log(t);\n"+
          "throw com.dorbevel.server.ejb.EJBUtils.get"+(local ? "Local" : "")+"UserException(t, false);\n"+
          "}\n");
      }

    source.append(
      "}\n"+
      "}\n"+
      "}\n"+
      "finally\n"+
      "{\n"+
      "state.contextContainer = previousContainer;\n"+
      "}\n"+
      "\n"+
      "}\n"+
      "\n");
  }

  /**
   * Emits reActivateNew (plus reActivateNewLocal for local views, converting RemoteException),
   * which binds a fresh context to this wrapper and loads or marks it lazy.
   */
  public void addReActivateNewMethod()
  {
    String quickHome = local ? "context.localHome" : "context.remoteHome";

    if(local){
      source.append("protected void reActivateNewLocal () throws javax.ejb.EJBException {\n");
      source.append (ClassCompilation.convertRemoteException
                       ("reActivateNew()", true));
      source.append("}\n");
    }

    source.append("protected void reActivateNew() throws java.rmi.RemoteException\n");
    source.append("{\n");

    source.append("ThreadState state = ThreadState.getCurrentState();\n");
    source.append("ContextContainer previousContainer = state.contextContainer;\n");

    source.append("try {\n");

    source.append("state.contextContainer = this.getMyHome();\n");

    boolean oldMode = descriptor.getLockingMode() == 4;

    // Locking mode 4 gets a plain context instance; compound CMP keys rebuild a key object pkx
    // from the __ fields; other layouts look up the context by primaryKey.
    if(oldMode)
    {
      source.append(
      "DorbevelEntityContext context = (("+home.getName()+")this.getMyHome()).getContextInstance(state);\n");
    }
    else if(this.descriptor.isContainerManaged() &&
       this.descriptor.getPrimaryKeyField() == null &&
       !this.descriptor.isAutomaticIdentity())
    {
      String pKClassNm__ = descriptor.isAutomaticIdentity() ? descriptor.getPrimaryKey().getType().getName() : descriptor.getPrimaryKeyClassName();
      source.append(pKClassNm__+" pkx = new "+pKClassNm__+"();\n");

      Iterator iterator = this.descriptor.getPrimaryKey().getPropertyFields().iterator();

      while(iterator.hasNext()){
        ContainerManagedField field = (ContainerManagedField)iterator.next();

        if(!descriptor.isAutomaticIdentity() || !field.getName().startsWith("<")){
          source.append("pkx."+field.getName() + " = __" + field.getName()+";\n");
        }
      }

      source.append("DorbevelEntityContext context = (("+home.getName()+")this.getMyHome()).getContextInstanceTx(state, pkx);\n");
    }
    else
    {
      source.append(
        "DorbevelEntityContext context = (("+home.getName()+")this.getMyHome()).getContextInstanceTx(state, primaryKey);\n");
    }

    if(local)
      source.append("context.localWrapper = this;\n");
    else
      source.append("context.remoteWrapper = this;\n");

    source.append(
      "this.object = ("+this.getCMPClassName()+")context.object;\n"+
      "this.context = context;\n");

    appendObjectInit(source, "this");

   // If still lazy the state is loaded now; otherwise the wrapper is marked lazy.
   source.append(
      "if(this.isLazy()) loadState(state.transaction);\n"+
      "else this.setLazy(true);\n");

    // Not-found exceptions map to NoSuchObjectLocalException (local) or NoSuchObjectException
    // (remote); a NullPointerException is swallowed; anything else becomes RemoteException.
    source.append(
      "}"+
      " catch(javax.ejb.NoSuchObjectLocalException e) {\n"+
      "//System.err.println(\"reActivateNew : NoSuchObjectLocalException\");\n"+
      "throw new "+(local ? "javax.ejb.NoSuchObjectLocalException" : "java.rmi.NoSuchObjectException")+"(e.getMessage());\n"+
      "} catch(java.rmi.NoSuchObjectException e) {\n" +
      "//System.err.println(\"reActivateNew : NoSuchObjectException\");\n"+
      "throw new "+(local ? "javax.ejb.NoSuchObjectLocalException" : "java.rmi.NoSuchObjectException")+"(e.getMessage());\n"+
      "} catch (javax.ejb.NoSuchEntityException e) {\n" +
      "//System.err.println(\"reActivateNew : NoSuchEntityException\");\n"+
      "throw new "+(local ? "javax.ejb.NoSuchObjectLocalException" : "java.rmi.NoSuchObjectException")+"(e.getMessage());\n"+
      "} catch(NullPointerException e) {\n"+
      "} catch(Exception e) {\n"+
      "throw new java.rmi.RemoteException(e.toString(), e);\n"+
      "} finally {\n"+
      "state.contextContainer = previousContainer;\n"+
      "}\n"+
      "}\n");
  }

  /**
   * Identity is same class plus the home judging the other's primary key equal to this wrapper's;
   * remote views pass CORBA stubs to the IIOP protocol manager instead.
   */
  public void addIsIdenticalMethod()
  {
    if(local){
      source.append("public boolean isIdentical(EJBObject other)\n{\nreturn other instanceof EJBLocalObject ? isIdentical((EJBLocalObject)other) : false;\n}\n\n");
    }

    if(local)
    {
      source.append("public boolean isIdentical(EJBLocalObject other)\n");
      source.append("{\nreturn this.getClass() == other.getClass() && ((EntityEJBHome)getMyHome()).equals(other.getPrimaryKey(), this);\n}\n\n");
    }
    else
    {
      source.append("public boolean isIdentical(EJBObject other) throws java.rmi.RemoteException\n");
      source.append("{\n"+
        "  if(other instanceof javax.rmi.CORBA.Stub)\n"+
        "     return com.oracle.iiop.server.POAProtocolMgr.getManager().isIdentical(this, (javax.rmi.CORBA.Stub) other, this.getClass().getClassLoader());\n"+
        "  else \n"+
        "    return this.getClass() == other.getClass() && ((EntityEJBHome)getMyHome()).equals(other.getPrimaryKey(), this);\n"+
        "}\n\n");
    }
  }

  /**
   * The reentrant flag is baked into the generated method as a literal.
   */
  public void addIsRecursiveMethod()
  {
    source.append("public boolean isRecursive()\n{\nreturn "+descriptor.isReentrant()+";\n"+
      "}\n"+
      "\n");
  }

  /**
   * Clearing the bean from a thread other than currentCaller throws InternalError unless the
   * system property ejb.assert is "false".
   */
  public void appendSetObjectMethod(){
    source.append("public void setEntityBean(EntityBean bean)\n{\n"+
      "if(bean == null && this.object != null && ThreadState.getCurrentState() != currentCaller)\n"+
      "{\n"+
      "if(!\"false\".equals(System.getProperty(\"ejb.assert\"))) throw new InternalError(\"Werent current caller, server stacktrace (to disable this message, use -Dejb.assert=false at startup): \" + com.dorbevel.server.ejb.EJBUtils.toString(new Throwable(\"Werent current caller\")));\n"+
      "}\n" +
      "\n"+
      "this.object = ("+this.getCMPClassName()+")bean;\n"+
      "}\n"+
      "\n");
  }

  public void appendGetObjectMethod(){
    source.append("public EntityBean getEntityBean()\n{\nreturn this.object;\n}\n\n");
  }

  /**
   * Resets each CMP field of variable to its type's default and clears __dirty when there is at
   * least one field.
   */
  public void appendFieldReset(ByteString buffer, String variable){
    Iterator iterator = this.descriptor.getContainerManagedFields().iterator();

    while(iterator.hasNext()){
      ContainerManagedField field = (ContainerManagedField)iterator.next();

      buffer.append(variable+"."+field.getName()+" = "+ClassUtils.getDefaultValue(field.getType())+";\n");
    }

    if(this.descriptor.getContainerManagedFields().size() > 0)
      buffer.append(variable+".__dirty = 0; // ebc reset\n");
  }

  public void appendSerialization(){
    source.append("// Begin Serialization Code\n");
    appendSerialVersionUID();
    source.append("// End Serialization Code\n");
  }

  /**
   * The UID is computed at runtime from the generated class name, so it depends only on that name.
   */
  private void appendSerialVersionUID()
  {
    source.append("static final long serialVersionUID = ApplicationServer.computeSerialVersionUID(\""+className+"\");\n");
  }

  /**
   * Emits writeObject text that writes the bean object, then primaryKey, then each compound key
   * field; readObject must read in this same order.
   */
  private void appendWriteObjectMethods()
  {
   source.append("private void writeObject(ObjectOutputStream out) throws IOException ");
   source.append("{");
   source.append("{out.defaultWriteObject();");

   source.append(  getCMPClassName()   + " obj = this.object;\n");
   source.append("out.writeObject(obj);\n");

   source.append("out.writeObject(primaryKey);\n");

   if(descriptor.isContainerManaged() &&
      descriptor.getPrimaryKeyField() == null){
     Iterator iterator = this.descriptor.getPrimaryKey().getPropertyFields().iterator();

     while(iterator.hasNext()){
       ContainerManagedField field = (ContainerManagedField)iterator.next();

       source.append(ClassUtils.getWriteStream(field.getName(), field.getType(), "out")+";\n");
     }
   }

   source.append("out.flush()");

   source.append("}");
  }

  /**
   * Emits readObject text reading the bean object, the primary key and then each compound key
   * field, mirroring appendWriteObjectMethods.
   */
  private void appendReadObjectMethods()
  {
   source.append("private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException; ");
   source.append("{");
   source.append("{in.defaultReadObject();");

   source.append(getCMPClassName()+" obj = ("+getCMPClassName()+") in.readObject();\n");
   source.append("this.object = obj;\n");

   source.append(descriptor.getPrimaryKeyClassName()+" key = ("+descriptor.getPrimaryKeyClassName()+") in.readObject();\n");
   source.append("primaryKey = key;\n");

   if(descriptor.isContainerManaged() &&
      descriptor.getPrimaryKeyField() == null){
     Iterator iterator = this.descriptor.getPrimaryKey().getPropertyFields().iterator();

     while(iterator.hasNext()){
       ContainerManagedField field = (ContainerManagedField)iterator.next();

       source.append(ClassUtils.getReadStream(field.getName(), field.getType(), "in")+";\n");
     }
   }

   source.append("}");
  }

  public DatabaseSchema getSchema()
  {
    return schema;
  }

  public EJBContainer getContainer()
  {
    return container;
  }

  /**
   * CMP beans use the generated persistence manager class; bean-managed beans use their own EJB
   * class.
   */
  public String getCMPClassName(){
    if(persistenceManagerCompilation != null){
      return persistenceManagerCompilation.getName();
    }
    else{
      return this.descriptor.getEJBClassName();
    }
  }

  /**
   * Copies the key into the bean through wrapperName: a named key field gets the converted
   * primaryKey, a compound non-automatic key gets each __ field, automatic identity gets nothing;
   * ejbActivate is always appended last.
   */
  public void appendObjectInit(ByteString source, String wrapperName)
  {
    if(descriptor.isContainerManaged()){

      if(descriptor.getPrimaryKeyField() != null){

        source.append(""+wrapperName+".object."+descriptor.getPrimaryKeyField()+" = "+ClassUtils.getConvertSource(wrapperName+".primaryKey", this.descriptor.getPrimaryKeyClass(), descriptor.getPrimaryKey().getType())+";\n");
      }
      else if(!descriptor.isAutomaticIdentity()){
        Iterator iterator = this.descriptor.getPrimaryKey().getPropertyFields().iterator();

        while(iterator.hasNext()){
          ContainerManagedField field = (ContainerManagedField)iterator.next();

          source.append(""+wrapperName+".object."+field.getName()+" = "+wrapperName+".__" + field.getName() + ";\n");
        }
      }
    }

    source.append(wrapperName+".object.ejbActivate();\n");
  }

  /**
   * Names are numbered by map size at insertion, so the first distinct name gets
   * _FIELD_PERSISTENCEMANAGER0, the next _FIELD_PERSISTENCEMANAGER1, and a repeated name returns
   * its existing variable.
   */
  public String getFieldPersistenceManagerReference(String name)
  {
    if(fieldPersistenceManagers == null)
    {
      fieldPersistenceManagers = new HashMap ();
    }

    String varName = (String)fieldPersistenceManagers.get(name);

    if(varName == null)
    {
      varName = "_FIELD_PERSISTENCEMANAGER"+fieldPersistenceManagers.size();
      fieldPersistenceManagers.put(name, varName);
    }

    return varName;
  }

  /**
   * Collection mappings become set (type 7), collection (type 8) or list compilations; map
   * mappings become map compilations; any other mapping throws InternalError.
   */
  public ORCompilation createORCompilation(ContainerManagedField field, ORCompilation slave) throws CompilationException
  {
    if(field.getORMapping() instanceof CollectionORMapping){
      ORCompilation orCompilation;

      if(field.getPersistenceType() == 7)
        orCompilation = new ORSetCompilation(slave, local);
      else if(field.getPersistenceType() == 8)
        orCompilation = new ORCollectionCompilation(slave, local);
      else
        orCompilation = new ORListCompilation(slave, local);

      return orCompilation;
    }
    else if(field.getORMapping() instanceof MapORMapping){
      ORMapCompilation orMapCompilation = new ORMapCompilation(slave, local);

      return orMapCompilation;
    }
    else
      throw new InternalError("Unsupported OR type: "+
        field.getORMapping().getClass());
  }

  /**
   * Emits __updateOneToOneCore, an if/else chain on field name that swaps a one-to-one value,
   * notifies the old peer, marks the field dirty and writes it at once.
   */
  public void appendUpdateOneToOneMethod()
  {
    source.append("public void __updateOneToOneCore(String name, Object newValue)\n"+
      "{\n");

    Iterator iterator = this.oneToOneFields.iterator();
    boolean first = true;

    while(iterator.hasNext()){
      ContainerManagedField field = (ContainerManagedField)iterator.next();

      if(!first)
        source.append("else ");

      source.append("if(name.equals(\""+field.getName() + "\"))\n"+
        "{\n"+
        "String token = \"white\";\n"+
        persistenceManagerCompilation.getName() + " instance = ("+persistenceManagerCompilation.getName()+")context.object;\n"
      );

      source.append(ClassUtils.getSourceNotation(field.getType(), 0)+" oldValue = instance." + field.getName() + ";\n");

      // Tokens stop the peer update cycle: newValue "white" gives token gray and null, and the old
      // peer is told "gray"; that peer sees "gray", sets token black and does not notify further.
      source.append(
        "com.dorbevel.server.ejb.EJBUtils.confirmAlive(oldValue);\n"+
        "if(newValue instanceof String && ((String)newValue).equals(\"gray\")){\n"+
        "token = \"black\";\n"+
        "newValue = null;\n"+
        "}\n"+
        "if(newValue instanceof String && ((String)newValue).equals(\"white\")){\n"+
        "token = \"gray\";\n"+
        "newValue = null;\n"+
        "}\n");

      // The old peer is notified only when the peer side has a relation, the token is not black,
      // the old value exists and it is not identical to the new one.
      if(field.getPeer().getRelation() != null){
        source.append("if(!token.equals(\"black\") && oldValue != null && !((AbstractEJBObject)oldValue).isIdentical_Y((AbstractEJBObject)newValue)) ((com.dorbevel.server.ejb.EntityEJBObject)oldValue).__updateOneToOne(\""+field.getPeer().getRelation().getName()+"\", token);\n");
      }

      source.append("instance."+ field.getName()+" = ("+ClassUtils.getSourceNotation(field.getType(), 0)+")newValue;\n");

      source.append("instance.__setDirty(\""+field.getName()+"\");\n");

      // updateFieldsBeforeLoadState writes the change immediately using the thread's transaction.
      source.append("updateFieldsBeforeLoadState();\n");

      source.append("}\n");

      first = false;
    }

    // A name matching no one-to-one field throws EJBException.
    source.append("else throw new javax.ejb.EJBException(\"Unknown field: \" + name);\n}\n");
  }

  /**
   * The descriptor's delay-updates flag is baked into the generated method as a literal.
   */
  public void appendGetDelayUpdateUntilCommit(){
    source.append(
                  "public boolean getDelayUpdatesUntilCommit()\n"+
                  "{\n" +
                  "return "+descriptor.getDelayUpdatesUntilCommit()+";\n"+
                  "}\n"+
                  "\n");
  }

  /**
   * Clears cached OR compilations so the next compile creates new ones.
   */
  public void reset()
  {
    if(this.containerManagedFields != null){
      for(int i=0; i < this.containerManagedFields.length;i++)
      {
        ContainerManagedField field = containerManagedFields[i];

        if(field.getORMapping() != null)
          field.getORMapping().compilation = null;
      }
    }
  }

  /**
   * Drops generated source and the parsed bean bytecode; afterwards isMethodEmpty and isGetterOnly
   * return false.
   */
  public void cleanSource() {
    resetSource();

    if (remoteWrapper != null) remoteWrapper.cleanSource();
    if (remoteHomeWrapper != null) remoteHomeWrapper.cleanSource();

    if (beanClassSerialization != null) beanClassSerialization = null;
    if (beanClassData != null) beanClassData = null;
  }

  /**
   * Loads through Class.forName and rethrows a missing class as NoClassDefFoundError, so the
   * caching call sites need no checked exception.
   */
  static Class lookupClass (String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError (ex.getMessage ());
    }
  }
}
