/*
 * Generates the Java source of a concrete subclass for an abstract CMP entity bean or dependent
 * class, filling in abstract accessors, dirty tracking, deep copying and dependent factory
 * methods. Construction introspects the class's bean properties, matches them by name to the
 * container-managed fields and sets each field's type. Unless the context is an entity descriptor
 * that is not CMP 2.0, it also runs verifyMethods to check abstract methods and collect create and
 * ejbSelect code. compile writes the class header and lets processFields put field declarations
 * straight into source, while accessor bodies gather in a second buffer appended after them.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.server.ejb.database.TableView;
import com.dorbevel.server.ejb.deployment.ContainerManagedField;
import com.dorbevel.server.ejb.deployment.Dependent;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.ORMapping;
import com.dorbevel.server.ejb.deployment.PrimaryKeyContext;
import com.dorbevel.util.ByteString;
import com.dorbevel.util.ClassUtils;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The CMPObjectCompilation generates the source of a class which implements
 * the abstract accessors and create methods of a CMP entity or dependent class.
 */
public class CMPObjectCompilation
    extends ClassCompilation
{
  /**
   * Owning compilation, used to look up dependent and bean compilations and the container; null
   * when the two-argument constructor is used.
   */
  Compilation     compilation;
  /**
   * Table view read by appendEJBStoreCode; nothing in this class assigns it, so it must be set
   * before store code is generated.
   */
  public TableView        table;
  /**
   * Factory methods for abstract createXxx methods, built by verifyMethods apart from the main
   * source and cleared together with it by cleanSource.
   */
  ByteString      createSource = new ByteString(200);

  private ContainerManagedField   primaryKey;
  private List                    containerManagedFields;
  /**
   * Bean properties of the compiled class with first letters lowered; every accessor lookup
   * matches field names against these, so it must be filled by the three-argument constructor
   * before use.
   */
  private PropertyDescriptor[]    properties;
  /**
   * Descriptor of the entity or dependent; verifyMethods asks it which abstract methods are
   * property accessors.
   */
  private PrimaryKeyContext       context;
  /**
   * Container-managed fields whose declarations, accessors, copies and dirty resets are generated;
   * setFields can replace the set after construction.
   */
  protected Set                   fields;

  /**
   * Empties both the main source and the create-method buffer so the class can be generated again
   * from scratch.
   */
  public void cleanSource()
  {
    resetSource();
    createSource.reset();
  }


  /**
   * The delegated constructor runs first, so properties are already introspected when fields are
   * matched below.
   */
  public CMPObjectCompilation(String name, Compilation compilation, PrimaryKeyContext context, Class c, DatabaseSchema schema)
      throws CompilationException
  {
    this(name, c, compilation);

    // Checked only after introspection has run, so a null schema still fails before any field is
    // initialized.
    if(schema == null)
      throw new NullPointerException ("schema was null");

    this.context = context;
    primaryKey = context.getPrimaryKey();
    fields   = context.getContainerManagedFields();

    boolean variable;

    // Only an entity descriptor that is not CMP 2.0 sets variable; such beans skip method
    // verification and field typing, and any other context is always verified.
    if(context instanceof EntityBeanDescriptor)
      variable = !((EntityBeanDescriptor)context).isCMP2_0();
    else
      variable = false;

    if(!variable)
    {
      verifyMethods ();

      for(Iterator it = fields.iterator(); it.hasNext(); )
      {
        ContainerManagedField field = (ContainerManagedField)it.next();

        boolean foundProperty = false;

        try
        {
          // The loop does not break, so if two properties shared a name the last match would
          // decide the field's type.
          for(int i = 0; i < properties.length; i++)
          {
            if(properties[i].getName().equals(field.getName()))
            {
                // The getter's return type is preferred; a write-only property falls back to the
                // setter's single parameter type.
                if(properties[i].getReadMethod () != null)
                {
                  field.init(compilation.container, schema, c, properties[i].getReadMethod().getReturnType());
                  foundProperty = true;
                } else if (properties[i].getWriteMethod () != null)
                {
                field.init(compilation.container, schema, c, properties[i].getWriteMethod().getParameterTypes()[0]);
                foundProperty = true;
              }
            }
          }

          // No property matched by name, so the field may only be a relationship field with an
          // unspecified cmr-field, typed from its owning bean.
          if(!foundProperty)
          {
            // without accessors only relationship fields with an unspecified
            // cmr-field are allowed; their type is taken from the owning bean
            if(field.getEJBRelationshipRole() == null || field.getEJBRelationshipRole().getRelation() == null || !field.getEJBRelationshipRole().getRelation().unspecifiedCMRField())
              throw new CompilationException("No abstract setter/getter found for cmp-field " + field.getName() + " in dependent class " + c.getName());

            // The owner is cast to an entity descriptor, so an unspecified CMR field must belong
            // to an entity bean.
            EntityBeanDescriptor descriptor = (EntityBeanDescriptor)field.getOwner();

            field.init(compilation.container, schema, descriptor.getEJBClass(), descriptor.getPropertyType(field.getName(), field));
          }
        }
        catch(java.lang.InstantiationException ex)
        {
          // Field initialization failures surface as a compilation error carrying only the
          // original message.
          throw new CompilationException (ex.getMessage ());
        }
      }
    }
  }

  /**
   * Leaves compilation, properties, context and fields null, so the field and accessor generators
   * cannot run on an instance built this way.
   */
  public CMPObjectCompilation(String name, Class c)
  {
    super(name, c);
  }

  protected CMPObjectCompilation (String name, Class c, Compilation comp)
    throws CompilationException
  {
    super (name, c);

    this.compilation = comp;

    try
    {
      // Introspector reports decapitalized property names but keeps names whose first two letters
      // are uppercase, which the loop below lowers as well.
      BeanInfo beanInfo = Introspector.getBeanInfo(c);
      properties = beanInfo.getPropertyDescriptors();

      // Example: a getter getURL gives property "URL", renamed "uRL" here, so a cmp-field must use
      // that spelling to find its accessors.
      for(int i=0;i<properties.length;i++)
      {
        String read = properties[i].getName();
        read = lowerFirstCharacter(read);

        // A null result means the first letter was already lowercase and the name is kept.
        if(read != null)
          properties[i].setName(read);
      }
    }
    catch(IntrospectionException e)
    {
      throw new CompilationException("Introspection error on class " + c.getName() + ": " + e.getMessage());
    }
  }

  /**
   * Replaces the generated field set; call it before compile, since processFields,
   * appendClearDirty and appendFieldCopies all read it.
   */
  public void setFields(Set fields)
  {
    this.fields = fields;
  }

  /**
   * Order matters: processFields writes field declarations straight into source, so it must follow
   * the class header and precede the methods that use those fields.
   */
  public void compile()
      throws CompilationException
  {
    addDmsImports();

    source.append("import java.sql.*;\n");
    source.append("import javax.ejb.*;\n");
    source.append("import javax.sql.*;\n");
    source.append("import com.dorbevel.server.ejb.*;\n");
    source.append("\n");

    // The generated class extends the abstract class being compiled, so it inherits and implements
    // its abstract accessors.
    source.append("public class " + getName() + " extends " + interfaceClass.getName() + "\n{\n");

    // Generated __parent links a dependent to the object that created it; dirty marks and the
    // context lookup travel up through it.
    source.append("ContainerManagedObject __parent;\n");

    source.append("boolean __dirty;\n");

    processFields();

    // Generated __setDirty returns once already dirty, so a parent chain is notified only on the
    // first change until dirty is cleared.
    source.append("\npublic void __setDirty(Object referer)\n" +
                  "{\n" +
                  "if(this.__dirty) return;\n" +
                  "this.__dirty = true;\n" +
                  "if(__parent != null) __parent.__setDirty(this);\n" +
                  "}\n");

    appendClearDirty(source);

    compileMethods ();

    source.append("}");
  }

  /**
   * Dependent fields are deep-copied when non-null; every other field's copy code comes from the
   * compilation's clone source generator.
   */
  public void appendFieldCopy(ByteString source, ContainerManagedField field, Compilation compilation, boolean clearRoleSource)
  {
    if(field.getDependent() != null)
    {
      // a dependent copies itself
      source.append("if(this." + field.getName() + " != null) clone.");
      source.append(field.getName());
      source.append(" = this.");
      source.append(field.getName());
      source.append(".deepCopy();\n");
    }
    else
      compilation.appendCloneSource("clone." + field.getName() + " = ", true, source, "this", "__getContext()", field, "clone." + field.getName(), clearRoleSource);
  }

  /**
   * Each field is copied through appendFieldCopy with this object's own compilation reference.
   */
  public void appendFieldCopies(ByteString source, Compilation compilation, boolean clearRoleSource)
  {
    for(Iterator it = fields.iterator(); it.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField)it.next();
      appendFieldCopy(source, field, this.compilation, clearRoleSource);
    }
  }

  /**
   * Puts each field's declaration into source and its accessor methods into fieldSource, which is
   * appended last so declarations and deepCopy come first.
   */
  public void processFields()
      throws CompilationException
  {
    // A persistence manager for a bean that is not CMP 2.0 gets no fields or accessors at all.
    if(this instanceof PersistenceManagerCompilation && !((PersistenceManagerCompilation)this).compilation.descriptor.isCMP2_0())
      return;

    ByteString fieldSource = new ByteString(1000);

    if(this instanceof PersistenceManagerCompilation)
    {
      EntityBeanDescriptor desc = ((PersistenceManagerCompilation)this).compilation.descriptor;

      // Primary key fields need their own declarations unless the identity is generated
      // automatically.
      if(!desc.isAutomaticIdentity())
      {
        // Without a single primary key field the key is compound, so each of its property fields
        // is declared on its own.
        if(desc.getPrimaryKeyField() == null)
        {
          for(Iterator it = desc.getPrimaryKey().getPropertyFields().iterator(); it.hasNext(); )
          {
            ContainerManagedField field = (ContainerManagedField)it.next();

            processContainerManagedField(field, fieldSource, true);
          }
        }
        else
          processContainerManagedField(desc.getPrimaryKey(), fieldSource, true);
      }
    }

    // Every call passes complain as true, so a field without accessors stops compilation unless it
    // is an unspecified CMR field.
    for(Iterator it = fields.iterator(); it.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField)it.next();

      processContainerManagedField(field, fieldSource, true);
    }

    // Only dependent classes get deepCopy and __getContext; a persistence manager is not copied
    // this way.
    if(!(this instanceof PersistenceManagerCompilation))
    {
      source.append("\npublic " + interfaceClass.getName() + " deepCopy()\n" +
                    "{\n" +
                    getName() + " clone = new " + getName() + "();\n");
      appendFieldCopies(source, this.compilation, false);
      source.append("return clone;\n}\n");

      // A dependent has no context of its own; the generated method walks the __parent chain to
      // the owning bean's context and yields null for an unattached dependent.
      source.append("\npublic DorbevelEntityContext __getContext()\n" +
                    "{\n" +
                    "if(this.__parent != null)\n" +
                    "return this.__parent.__getContext();\n" +
                    "\n" +
                    "return null;\n" +
                    "}\n");
    }

    source.append(fieldSource);
  }

  /**
   * Appends the declaration to source before any check, so a field that returns early here is
   * still declared, just without accessors.
   */
  public void processContainerManagedField(ContainerManagedField field, ByteString fieldSource, boolean complain)
    throws CompilationException
  {
    String fieldTypeName;
    Dependent dependent = field.getDependent();

    // Dependent fields are typed with the generated dependent class name, not the abstract class,
    // which is why setters cast when assigning.
    if(dependent != null)
      fieldTypeName = this.compilation.getDependent(field.getDependent().getClassName()).getName();
    else
      fieldTypeName = ClassUtils.getSourceNotation(field.getType(), 0);

    // The ternary expressions fill the static Class caches on first use; an OR-mapped Collection
    // or Set also gets a transaction-scoped companion field named __txscoped__ plus the field
    // name.
    if (field.getORMapping () != null && (field.getType() == (collectionType == null ? (collectionType = loadClass ("java.util.Collection")) : collectionType) || field.getType() == (setType == null ? (setType = loadClass ("java.util.Set")) : setType)) && canHaveLocalAccess())
    {
      source.append("com.dorbevel.server.ejb.TransactionScoped" + ((field.getType () == (collectionType == null ? (collectionType = loadClass ("java.util.Collection")) : collectionType)) ? "Collection" : "Set") + " __txscoped__" + field.getName () + ";\n");
    }

    // field declaration
    source.append(fieldTypeName + " " + field.getName() + ";\n");

    PropertyDescriptor property = null;

    // Names were lowered in the constructor, so this is an exact match against the cmp-field name.
    for(int i = 0; i < properties.length; i++)
    {
      if(properties[i].getName().equals(field.getName()))
      {
        property = properties[i];
        break;
      }
    }

    // Only an unspecified CMR field may lack a property; it still gets a write path through
    // appendORWriteMethod if it has a relation peer.
    if(property == null && (field.getEJBRelationshipRole() == null || field.getEJBRelationshipRole().getRelation() == null || ! field.getEJBRelationshipRole().getRelation().unspecifiedCMRField()))
    {
      if(complain)
      {
        throw new CompilationException(
          new StringBuffer ()
          .append ("Abstract accessors for the cmp-field '")
          .append (field.getName ())
          .append ("' in class ")
          .append (interfaceClass.getName ())
          .append (" not found (if this is a CMP 1.0 bean then consider setting <cmp-version> to 1.x or using the 1.1 DTD)")
          .toString ()
        );
      }

      // With complain false the field keeps its declaration but gets neither getter nor setter.
      return;
    }

    // read method
    if(property != null && property.getReadMethod() != null)
      appendReadMethod(fieldSource, field, property);

    // write method
    if(field.getPeer() != null && field.getPeer().getRelation() != null)
      appendORWriteMethod(fieldSource, field, property, dependent, fieldTypeName);
    else if(property != null && property.getWriteMethod() != null)
      appendWriteMethod(fieldSource, field, property, dependent, fieldTypeName);
  }

  /**
   * Returning false suppresses the transaction-scoped companion field and the peer back-pointing
   * loop in generated getters.
   */
  protected boolean canHaveLocalAccess ()
  {
    return true;
  }

  /**
   * Builds the public getter; its body depends on whether the field is an OR-mapped collection, an
   * EJB reference, or a plain value.
   */
  protected void appendReadMethod(ByteString fieldSource, ContainerManagedField field, PropertyDescriptor property)
      throws CompilationException
  {
    // One-to-one: this side and its peer are both single-valued and the peer has a relation name.
    boolean handleOneToOnePeer  =
      field.getPeer() != null && !field.getPeer().isMany() && !field.getPeer().getPeer().isMany() && field.getPeer().getRelation() != null;
    // One-to-many seen from the collection side: the peer is many-valued while its opposite side
    // is single.
    boolean handleOneToManyPeer =
      field.getPeer() != null && field.getPeer().isMany() && !field.getPeer().getPeer().isMany() && field.getPeer().getRelation() != null;

    fieldSource.append("\npublic " + ClassUtils.getSourceNotation(field.getType(), 0) + " " + property.getReadMethod().getName() + "()\n");
    fieldSource.append("{\n");

    // Cleared only by the Collection/Set branch, which writes its own return before the closing
    // brace.
    boolean appendReturn = true;

    // return field
    if(field.getORMapping() != null && (
      (field.getType() == (mapType == null ? (mapType = loadClass("java.util.Map")) : mapType)) ||
      (field.getType() == (collectionType == null ? (collectionType = loadClass("java.util.Collection")) : collectionType)) ||
      (field.getType() == (setType == null ? (setType = loadClass("java.util.Set")) : setType)) ||
      (field.getType() == (listType == null ? (listType = loadClass("java.util.List")) : listType))
      )
            )
    {
      // The OR collection is created lazily on first read, bound to this bean's context.
      fieldSource.append(
                 "if(this." + field.getName() + " == null) " +
                 "this." + field.getName() + " = new " + field.getORMapping().compilation.getName() + "(this.__context);\n"
      );

      // for one-to-many via OR collection, point the peers back to this bean
      if((field.getType() == (collectionType == null ? (collectionType = loadClass("java.util.Collection")) : collectionType)
          || field.getType() == (setType == null ? (setType = loadClass("java.util.Set")) : setType)) && canHaveLocalAccess())
      {
        // Only synthetic relations are repaired here: each member's persistence manager field
        // named after the relation is pointed back at this bean on every read.
        if(handleOneToManyPeer && field.getPeer().getRelation().isSynthetic())
        {
          // The peer role's source must be an entity bean compilation, whose persistence manager
          // class name the generated casts use.
          EntityBeanCompilation peerComp = (EntityBeanCompilation)compilation.getCompilation(field.getPeer().getRoleSource().getName());

          String peersField = field.getPeer().getRelation().getName();

          fieldSource.append(
            "java.util.Iterator it = " + field.getName() + ".iterator();\n" +
            "while(it.hasNext()) {\n" +
            peerComp.getName() + " entity = (" + peerComp.getName() + ")it.next();\n" +
            "com.dorbevel.server.ejb.EJBUtils.confirmAlive(entity);\n" +
            peerComp.persistenceManagerCompilation.getName() + " toPersistenceManager = (" + peerComp.persistenceManagerCompilation.getName() + ")entity.getEntityBean();\n" +
            "com.dorbevel.server.ejb.EJBUtils.confirmAlive(toPersistenceManager);\n" +
            "toPersistenceManager." + peersField + " = (" + compilation.getCompilation(field.getPeer().getPeer().getRoleSource().getName()).getName() + ")this.__context.getAnEJBObject_Local_or_Remote();\n" +
            "}\n");
        }

        // Map and List fields, or any field when local access is off, fall through to the shared
        // return below instead.
        fieldSource.append("return this." + field.getName() + ";\n");

        appendReturn = false;
      }
    }
    // return field, but make sure that remote and local references no longer point to a removed bean
    else if(((ejbObjectType == null ? (ejbObjectType = loadClass("javax.ejb.EJBObject")) : ejbObjectType).isAssignableFrom(field.getType())) || ((ejbLocalObjectType == null ? (ejbLocalObjectType = loadClass("javax.ejb.EJBLocalObject")) : ejbLocalObjectType).isAssignableFrom(field.getType())))
    {
      // A reference to a removed bean is dropped to null before it is returned, so callers never
      // get a dead reference.
      fieldSource.append(
             "if(this." + field.getName() + " != null && ((com.dorbevel.server.ejb.EntityEJBObject)this." + field.getName() + ").__isRemoved(null)) " +
             "this." + field.getName() + " = null;\n"
      );

      // For one-to-one, each read re-points the other side's relation field at this bean.
      if(handleOneToOnePeer)
        fieldSource.append(
             "if(this." + field.getName() + " != null) ((com.dorbevel.server.ejb.EntityEJBObject)this." + field.getName() + ").__updateOneToOne(\"" + field.getPeer().getRelation().getName() + "\", this.__context.getAnEJBObject_Local_or_Remote());\n");
    }

    if(appendReturn)
    {
      fieldSource.append("return this." + field.getName() + ";\n");
    }

    fieldSource.append("}\n");
  }

  /**
   * Generates a package-private __core__set method that keeps both sides of a relationship
   * consistent, then the public setter if the property has one.
   */
  protected void appendORWriteMethod(ByteString fieldSource, ContainerManagedField field, PropertyDescriptor property, Dependent dependent, String fieldTypeName)
      throws CompilationException
  {
    // mapType is the first operand tested, so whenever an OR mapping exists it is loaded here,
    // which the putAll check further down relies on.
    boolean handleCollection = field.getORMapping() != null && (
      (field.getType() == (mapType == null ? (mapType = loadClass("java.util.Map")) : mapType)) ||
      (field.getType() == (collectionType == null ? (collectionType = loadClass("java.util.Collection")) : collectionType)) ||
      (field.getType() == (setType == null ? (setType = loadClass("java.util.Set")) : setType)) ||
      (field.getType() == (listType == null ? (listType = loadClass("java.util.List")) : listType))
      )
            && field.getPeer() != null && field.getPeer().isMany();
    // Many-to-one: this side is single-valued and the peer's side holds a collection of beans.
    boolean handleManyToOne = !handleCollection && field.getPeer() != null && !field.getPeer().isMany() && field.getPeer().getPeer().isMany();
    boolean handleOneToOne  = field.getPeer() != null && !field.getPeer().isMany() && !field.getPeer().getPeer().isMany() && field.getPeer().getRelation() != null;

    // Other code calls __core__set, including the public setter, so relation updates take a single
    // path.
    fieldSource.append("\nvoid __core__set" + field.getName() + "(" + field.getType().getName() + " newValue)\n");
    fieldSource.append("{\n");
    // Assigning the same reference again returns at once and skips marking the object dirty.
    fieldSource.append("if(this." + field.getName() + " == newValue) return;\n");

    if(handleOneToOne)
    {
      fieldSource.append(field.getType().getName() + " oldValue = " + "this." + field.getName() + ";\n");

      // The old partner's relation field is cleared before the new partner is pointed at this
      // bean, so no bean keeps a stale link.
      fieldSource.append(
        "if(oldValue != null)\n" +
        "((com.dorbevel.server.ejb.EntityEJBObject)oldValue).__updateOneToOne(\"" + field.getPeer().getRelation().getName() + "\", null);\n");

      fieldSource.append(
        "if(newValue != null)\n" +
        "((com.dorbevel.server.ejb.EntityEJBObject)newValue).__updateOneToOne(\"" + field.getPeer().getRelation().getName() + "\", this.__context.getAnEJBObject_Local_or_Remote());\n");

      fieldSource.append("this." + field.getName() + " = ");

      // Dependent values are cast to the generated dependent class that the field is declared
      // with.
      if(dependent != null)
        fieldSource.append("(" + fieldTypeName + ")");

      fieldSource.append("newValue;\n");
    }
    else if(handleManyToOne)
    {
      ORCompilation mappingComp = field.getPeer().getRelation().getResolved().getORMapping().compilation;
      EntityBeanCompilation remoteCompilation = (EntityBeanCompilation)compilation.getCompilation(field.getPeer().getRoleSource().getName());

      // The OR compilation of the peer's relation may not exist yet; it is created on demand
      // below.
      ORCompilation orCompilation = field.getPeer().getRelation().getResolved().getORMapping().compilation;

      // When missing, the OR compilation is created from the peer bean's compilation and stored on
      // the mapping, so later fields reuse it.
      if(orCompilation == null)
      {
        EntityBeanDescriptor slaveBean = (EntityBeanDescriptor)field.getPeer().getRoleSource().getResolved();
        EntityBeanCompilation slaveCompilation = (EntityBeanCompilation)compilation.getCompilation(slaveBean.getName());

        ORMapping slaveMapping = field.getEJBRelationshipRole().getRelation().getResolved().getORMapping();

        ORCompilation slaveComp = slaveMapping == null ? null : slaveMapping.compilation;

        if(slaveMapping != null && slaveComp == null)
            throw new NullPointerException("slaveCompilation was null");

        orCompilation = field.getPeer().getRelation().getResolved().getORMapping().compilation = slaveCompilation.createORCompilation(field.getPeer().getRelation().getResolved(), slaveComp);

        // init must run before orField is read, since the generated code adds and removes through
        // that collection field.
        orCompilation.setEnvironment (field.getPeer().getRelation().getResolved (), slaveCompilation);
        orCompilation.init ();

        // now we have access to mapping.orField

        if(orCompilation == null)
          throw new NullPointerException("mapping was null");

        if(orCompilation.orField == null)
          throw new NullPointerException("mapping.orField was null");
      }

      // orField names the collection field in the peer's persistence manager that holds the beans
      // pointing at it.
      String fieldName = orCompilation.orField.getName();
      String mappingName = orCompilation.getName();

      // Generated body: allocate and register the old and new peers with the current transaction,
      // load lazy state while ignoring failures, remove this bean from the old peer's collection,
      // add it to the new one, mark both dirty, and release the peers in nested finally blocks.
      fieldSource.append(
        "com.dorbevel.server.ThreadState state = com.dorbevel.server.ThreadState.getCurrentState();\n" +
        remoteCompilation.getName() + " oldValue = (" + remoteCompilation.getName() + ")this." + field.getName() + ";\n" +
        "boolean oldInCall = oldValue == null ? false : oldValue.__allocateCoreInstance(state, 90000l, true);\n" +
        "try\n" +
        "{\n" +
        "if(oldValue != null) oldValue = (" + remoteCompilation.getName() + ")oldValue.__getCoreInstance();\n" +
        "if(oldValue != null && state.transaction != null)\n" +
        "{\n" +
        "state.transaction.registerBeanUnchecked(oldValue);\n" +
        "oldValue.transaction = state.transaction;\n" +
        "}\n" +

        "\n" +
        "if(oldValue != null && ((EntityEJBObject)oldValue).isLazy()) {\n" +
        "try {\n" +
        "oldValue.loadState(state.transaction);\n" +
        "} catch(javax.ejb.NoSuchEntityException e) {\n" +
        "} catch(Exception e) {\n" +
        "}\n" +
        "}\n" +
        "\n" +
        remoteCompilation.getName() + " entity = (" + remoteCompilation.getName() + ")newValue;\n" +
        "boolean inCall = entity == null ? false : entity.__allocateCoreInstance(state, 90000l, true);\n" +
        "if(entity != null) entity = (" + remoteCompilation.getName() + ")entity.__getCoreInstance();\n" +
        "try\n" +
        "{\n" +
        "if(entity != null && state.transaction != null)\n" +
        "{\n" +
        "state.transaction.registerBeanUnchecked(entity);\n" +
        "entity.transaction = state.transaction;\n" +
        "}\n" +
        "\n" +
        "if(entity != null && ((EntityEJBObject)entity).isLazy()) {\n" +
        "try {\n" +
        "entity.loadState(state.transaction);\n" +
        "} catch(javax.ejb.NoSuchEntityException e) {\n" +
        "} catch(Exception e) {\n" +
        "}\n" +
        "}\n" +
        "\n" +
        "if(oldValue != null)\n" +
        "{\n" +
        remoteCompilation.persistenceManagerCompilation.getName() + " oldFromPersistenceManager = (" + remoteCompilation.persistenceManagerCompilation.getName() + ")oldValue.getEntityBean();\n" +
        "if(oldFromPersistenceManager." + fieldName + " == null)\n" +
        "\toldFromPersistenceManager." + fieldName + " = state.transaction.getTransactionScopedCollection().getORCollection(new " + mappingName + "(oldValue.context));\n"  +
        "((ORCollection)oldFromPersistenceManager." + fieldName + ").remove(this.__context.getEJB" + (((PersistenceManagerCompilation)this).compilation.descriptor.getLocal() != null ? "Local" : "") + "Object(), true, false);\n" +
        "oldFromPersistenceManager.__setDirty(\"" + fieldName + "\");\n" +
        "}\n" +
        "if(entity != null)\n" +
        "{\n" +
        remoteCompilation.persistenceManagerCompilation.getName() + " newFromPersistenceManager = (" + remoteCompilation.persistenceManagerCompilation.getName() + ")entity.getEntityBean();\n" +
        "if(newFromPersistenceManager." + fieldName + " == null)\n" +
        "\tnewFromPersistenceManager." + fieldName + " = state.transaction.getTransactionScopedCollection().getORCollection(new " + mappingName + "(entity.context));\n" +
        "newFromPersistenceManager." + fieldName + ".add(this.__context.getEJB" + (((PersistenceManagerCompilation)this).compilation.descriptor.getLocal() != null ? "Local" : "") + "Object());\n" +
        "newFromPersistenceManager.__setDirty(\"" + fieldName + "\");\n" +
        "}\n" +
        "}\n" +
        "finally\n" +
        "{\n" +
        "if(entity != null)\n" +
        "\tentity.endCallLocal(inCall);\n" +
        "}\n" +
        "}\n" +
        "finally\n" +
        "{\n" +
        "if(oldValue != null)\n" +
        "\toldValue.endCallLocal(oldInCall);\n" +
        "}\n" +
        "\n"

      );
    }
    else if(handleCollection)
    {
      // A collection-valued relation keeps its instance: it is created if absent, emptied, then
      // refilled from the new value.
      fieldSource.append(
        "if(this." + field.getName() + " == null) " +
        "this." + field.getName() + " = new " + field.getORMapping().compilation.getName() + "(this.__context);\n"
      );
      fieldSource.append("this." + field.getName() + ".clear();\n");
      fieldSource.append("this." + field.getName() + (field.getType() == mapType ? ".putAll" : ".addAll") + "(newValue);\n");
    }

    // Every __core__set path ends by marking this object dirty and asking the bean object to
    // update its fields.
    fieldSource.append("this.__setDirty(\"" + field.getName() + "\");\n");
    fieldSource.append("__context.getAnEJBObject_Local_or_Remote().updateFieldsBeforeLoadState();\n");

    fieldSource.append("}\n");

    // property is null for an unspecified CMR field, in which case only the package-private
    // __core__set is generated.
    if(property != null && property.getWriteMethod() != null)
      appendWriteMethod(fieldSource, field, property, dependent, fieldTypeName);
  }

  /**
   * Builds the public setter with the exact parameter type declared by the abstract setter.
   */
  protected void appendWriteMethod(ByteString fieldSource, ContainerManagedField field, PropertyDescriptor property, Dependent dependent, String fieldTypeName)
      throws CompilationException
  {
    fieldSource.append("\npublic void " + property.getWriteMethod().getName() + "(" + ClassUtils.getSourceNotation(property.getWriteMethod().getParameterTypes()[0], 0) + " newValue)\n");
    fieldSource.append("{\n");

    // OR-mapped collections reject null through a helper, since they are refilled rather than
    // replaced.
    if(field.getORMapping() != null)
      fieldSource.append("if(newValue == null) com.dorbevel.server.ejb.EJBUtils.throwNullORCollectionSet();\n");

    // A concrete setter in the base class still runs before the container assigns the field.
    if((property.getWriteMethod().getModifiers() & Modifier.ABSTRACT) == 0)    // a concrete setter is still called
      fieldSource.append("super." + property.getWriteMethod().getName() + "(newValue);\n");

    // EJB references are checked to be alive before being stored.
    if(((ejbObjectType == null ? (ejbObjectType = loadClass("javax.ejb.EJBObject")) : ejbObjectType).isAssignableFrom(field.getType())) || ((ejbLocalObjectType == null ? (ejbLocalObjectType = loadClass("javax.ejb.EJBLocalObject")) : ejbLocalObjectType).isAssignableFrom(field.getType())))
      fieldSource.append("com.dorbevel.server.ejb.EJBUtils.confirmAlive(newValue);\n");

    // Relation fields delegate to __core__set, which already marks the object dirty.
    if(field.getPeer() != null && field.getPeer().getRelation() != null)
    {
      // relations already dirty themselves
      fieldSource.append("__core__set" + field.getName() + "(newValue);\n");
    }
    else
    {
      fieldSource.append("this." + field.getName() + " = ");

      if(dependent != null)
        fieldSource.append("(" + fieldTypeName + ")");

      fieldSource.append("newValue;\n");
      fieldSource.append("this.__setDirty(\"" + field.getName() + "\");\n");
    }

    fieldSource.append("}\n");
  }

  /**
   * Generated __clearDirty resets the flag and also clears dirty state in dependents and OR-mapped
   * collections, so a later change propagates again.
   */
  protected void appendClearDirty(ByteString source)
  {
    source.append("public void __clearDirty()\n{\nif(this.__dirty == 0) return;\nthis.__dirty = 0;\n");

    for(Iterator it = fields.iterator(); it.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField)it.next();

      // Dependent fields are called without a null check, unlike the OR collections below.
      if(field.getDependent() != null)
        source.append(field.getName() + ".__clearDirty();\n");
        else
        {
          ORMapping mapping = field.getORMapping();

          // Only Set, Map, Collection and List types are reset; other OR-mapped field types are
          // skipped.
          if(mapping != null)
          {
            if(field.getType() == (setType == null ? (setType = loadClass("java.util.Set")) : setType))
              source.append("if(" + field.getName() + " != null) ((ORSet)" + field.getName() + ").__clearDirty();\n");
            else if(field.getType() == (mapType == null ? (mapType = loadClass("java.util.Map")) : mapType))
              source.append("if(" + field.getName() + " != null) ((ORMap)" + field.getName() + ").__clearDirty();\n");
            else if(field.getType() == (collectionType == null ? (collectionType = loadClass("java.util.Collection")) : collectionType))
              source.append("if(" + field.getName() + " != null) ((ORCollection)" + field.getName() + ").__clearDirty();\n");
            else if(field.getType() == (listType == null ? (listType = loadClass("java.util.List")) : listType))
              source.append("if(" + field.getName() + " != null) ((ORList)" + field.getName() + ").__clearDirty();\n");
          }
        }
    }

    source.append("}\n\n");
  }

  /**
   * Returns null for every method; accessor and create code comes from processFields and
   * verifyMethods instead.
   */
  public MethodCompilation compileMethod(java.lang.reflect.Method method)
  {
    return null;
  }

  /**
   * Emits an empty __loadState, so this class loads nothing from the database itself.
   */
  public void addLoadSource()
  {
    source.append ("public void __loadState(DataSourceConnection connection, ApplicationServerTransaction transaction)\n" +
                   "{\n" +
                   "}\n\n");
  }

  /**
   * Emits an empty __storeState, so this class writes nothing to the database itself.
   */
  public void addStoreSource()
  {
    source.append ("public void __storeState(DataSourceConnection connection, ApplicationServerTransaction transaction)\n" +
                   "{\n" +
                   "}\n\n");
  }

  /**
   * Checks every public abstract method of the class: property accessors pass, createXxx methods
   * get factory code, ejbSelect methods get select compilations, and anything else fails.
   */
  public void verifyMethods ()
      throws CompilationException
  {
    // getMethods returns public methods including inherited ones, so abstract methods from
    // superclasses are checked too.
    Method[] methods = interfaceClass.getMethods ();
    Method method;
    boolean isValid;

    for(int y = 0; y < methods.length; y++)
    {
      method = methods[y];

      if(!Modifier.isAbstract(method.getModifiers()))
        continue;

      try
      {
        isValid = context.isPropertyMethod(method);

        if(!isValid)
        {
          if (method.getName ().startsWith ("create"))
          {
            // Example: createAddress gives "Address", looked up first as a compilation name, then
            // among the package's dependents by dependent name or simple class name.
            String name = method.getName ().substring ("create".length ());
            DependentCompilation compilation = this.compilation.getDependent(name);

            if(compilation == null)
            {
              Iterator it = this.compilation.ejbPackage.getDependents ().iterator ();
              Dependent dependent;

              while(it.hasNext())
              {
                dependent = (Dependent)it.next ();

                if(dependent.getName ().equals (name))
                {
                  compilation = this.compilation.getDependent(dependent.getClassName());
                  break;
                }

                // Matching by the part after the last dot lets com.x.Address satisfy
                // createAddress.
                String matching = dependent.getClassName ().substring (dependent.getClassName ().lastIndexOf ('.') + 1);

                if(matching.equals (name))
                {
                  compilation = this.compilation.getDependent(dependent.getClassName ());
                  break;
                }
              }
            }

            // The checks run in this order, so a final or argument-taking create method fails
            // before a missing dependent is reported.
            if(Modifier.isFinal (method.getModifiers ()))
              throw new CompilationException ("create method " + method + " cannot be assigned final status");

            if(method.getParameterTypes ().length > 0)
              throw new CompilationException ("create method " + method + " must take zero arguments");

            if(compilation == null)
              throw new CompilationException ("No <dependent> matching the abstract create method " + method + " found");

            // The generated factory sets the new dependent's __parent to this object, so its dirty
            // marks and context lookups reach its creator.
            createSource.append (
              "\npublic " + compilation.dependent.getClassName () + " " + method.getName () + "()\n" +
              "{\n" +
              compilation.getName () + " dependent = new " + compilation.getName () + "();\n" +
              "dependent.__parent = this;\n" +    // we refer to ourself
              "return dependent;\n" +
              "}\n");
          } else
          {
            // Each ejbSelect method is compiled at once and added to the method list emitted by
            // compileMethods.
            if (method.getName ().startsWith ("ejbSelect"))
            {
              MethodCompilation comp = new SelectMethodCompilation (this, (EntityBeanDescriptor) context, method);
              comp.compile ();
              this.methods.add (comp);
            } else {
              if(!isValid)
                throw new CompilationException ("Method " + method + " can not be declared abstract for entity '" + ((EntityBeanDescriptor) context).getName () + "'");
            }
          }
        }
      }

      catch(IntrospectionException e)
      {
        throw new CompilationException ("Error introspecting " + getDisplayName () + ": " + e);
      }
    }
  }

  /**
   * Names the class in introspection error messages.
   */
  protected String getDisplayName ()
  {
    return interfaceClass.getName ();
  }

  /**
   * Emits store code that updates the bean's row; with usesBitSet only dirty columns are written,
   * otherwise a fixed update statement writes all of them.
   */
  public void appendEJBStoreCode(ByteString source, boolean usesBitSet)
      throws CompilationException
  {
    // Without main-table fields no update statement is built or executed, though parameter-setting
    // code is still appended.
    boolean hasMainFields = table.getFieldCount(false) > 0;

    if(usesBitSet)
    {
      source.append("if((dirty & 0xffffffff) != 0)\n");
      source.append("{\n");
      source.append("int currentStatementPosition = 1;\n");

      if(hasMainFields)
      {
        source.append("StringBuffer buffer = new StringBuffer();\n" +
                      "buffer.append(\"update ");
        source.append(table.getTable().getName(), true);
        source.append(" set \");\n" +
                      "boolean first = true;\n");
      }

      // Each non-synthetic field gets the next bit in order: with fields a, b, c the bits are 1, 2
      // and 4, so dirty 5 gives "update T set a, c where ...".
      int bitFlag = 1;

      for(Iterator it = table.getFields().iterator(); it.hasNext(); )
      {
        ContainerManagedField field = (ContainerManagedField)it.next();

        // Synthetic fields take no dirty bit, so they do not shift the bits of the fields after
        // them.
        if(field.isSynthetic())
          continue;

        if(field.getDatabaseFieldCount() > 0)
        {
          StringBuffer names = new StringBuffer();
          field.appendFieldNames(names, new TableIteration(), 2, false);
          source.append("if((dirty & " + bitFlag + ") != 0) { if(!first) buffer.append(\", \"); buffer.append(\"");
          source.append(names.toString(), true);
          source.append("\"); first = false; }\n");
        }

        // The bit advances even for fields without database columns, keeping bit positions aligned
        // with field order.
        bitFlag = bumpDirtyBit(bitFlag);
      }

      if(hasMainFields)
      {
        StringBuffer clause = new StringBuffer();
        clause.append(" where ");
        // The where clause lists the primary key columns, checked to be non-empty right after they
        // are appended.
        table.getPrimaryKey().appendFieldNames(clause, new TableIteration(), 3, false);
        if (table.getPrimaryKey().getDatabaseFieldCount() < 1)
          throw new CompilationException ("No direct database fields for primary key for "+table.getPrimaryKey().getContext());

        source.append("buffer.append(\"");
        source.append(clause.toString(), true);
        source.append("\");\n");
        source.append("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Executing: \" + buffer);\n" +
                      "PreparedStatement statement = first ? null : connection.getCustomStatement(buffer.toString());\n\n");
      }

      // The parameter source differs by key kind: a single key field is read from the object, an
      // automatic identity from converted this.primaryKey, and a compound key from this.__
      // prefixed fields.
      if (context instanceof EntityBeanDescriptor)
      {
        if(((EntityBeanDescriptor)context).getPrimaryKeyField() != null)
          table.appendPreparedUpdateStatementSetSource(compilation.container, source, false, "statement", "object.", "object.", "context", hasMainFields, true, "dirty", "currentStatementPosition");
        else if(((EntityBeanDescriptor)context).isAutomaticIdentity())
          table.appendPreparedUpdateStatementSetSource(compilation.container, source, false, "statement", "object.", ClassUtils.getConvertSource("this.primaryKey", objectType == null ? (objectType = loadClass("java.lang.Object")) : objectType, ((EntityBeanDescriptor)context).getPrimaryKey().getType()), "context", hasMainFields, true, "dirty", "currentStatementPosition");
        else
          table.appendPreparedUpdateStatementSetSource(compilation.container, source, false, "statement", "object.", "this.__", "context", hasMainFields, true, "dirty", "currentStatementPosition");
      }
    }
    else
    {
      source.append("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"Executing \");\n");
      source.append("if(com.dorbevel.server.ApplicationServer.DEBUG) debug(\"" + table.getPreparedUpdateStatement(true) + "\");\n");
      source.append("PreparedStatement statement = connection.getCustomStatement(\"" + table.getPreparedUpdateStatement(true) + "\");\n" +
                    "\n");

      if(context instanceof EntityBeanDescriptor)
      {
        if(((EntityBeanDescriptor)context).getPrimaryKeyField() != null)
          table.appendPreparedUpdateStatementSetSource(compilation.getContainer(), source, false, "statement", "object.", "object.", "context", hasMainFields, true, null, null);
        else
          table.appendPreparedUpdateStatementSetSource(compilation.getContainer(), source, false, "statement", "object.", "this.__", "context", hasMainFields, true, null, null);
      }
    }

    if(hasMainFields)
    {
      // With a bit set, the update runs only when at least one parameter was bound, since binding
      // moves the position past 1.
      if(usesBitSet)
        source.append("if(currentStatementPosition != 1) statement.executeUpdate();\n");
      else
        source.append("statement.executeUpdate();\n");
    }

    if(usesBitSet)
      source.append("}\n");
  }

  /**
   * Doubles the bit up to the sign bit, then stays there: 1, 2, 4 and onward until 1<<30 becomes
   * Integer.MIN_VALUE, so fields past the 32nd share the last bit.
   */
  public static int bumpDirtyBit(int bit)
  {
    if(bit == Integer.MIN_VALUE)
      return bit;
    else
      return bit * 2;
  }

  /**
   * A method passes if it is exactly a property getter or setter, or matches one by name and
   * parameter types with an assignable return type.
   */
  public void verifyAbstractMethod(Method method)
      throws CompilationException
  {
    boolean isUseful = false;

    for(int y = 0; y < properties.length; y++)
    {
      if(properties[y].getReadMethod () != null && properties[y].getReadMethod ().equals (method))
      {
        isUseful = true;
        break;
      }

      if(properties[y].getWriteMethod () != null && properties[y].getWriteMethod ().equals (method))
      {
        isUseful = true;
        break;
      }
    }

    // The second pass accepts covariant overrides, where the abstract method narrows the
    // accessor's return type.
    if(!isUseful)
    {
      for(int y=0;y<properties.length;y++)
      {
        if(properties[y].getReadMethod () != null)
        {
          Method read = properties[y].getReadMethod ();

          if(read.getName ().equals (method.getName ()) &&
            Arrays.asList (read.getParameterTypes ()).equals (Arrays.asList (method.getParameterTypes ())) &&
            read.getReturnType ().isAssignableFrom (method.getReturnType ()))
          {
            isUseful = true;
            break;
          }
        }

        if(properties[y].getWriteMethod () != null)
        {
          Method write = properties[y].getWriteMethod ();

          if(write.getName ().equals (method.getName ()) &&
            Arrays.asList (write.getParameterTypes ()).equals (Arrays.asList (method.getParameterTypes ())) &&
            write.getReturnType ().isAssignableFrom (method.getReturnType ()))
          {
            isUseful = true;
            break;
          }
        }
      }
    }


    if(!isUseful)
      throw new CompilationException ("Illegal abstract method in EJB class " + interfaceClass.getName () + ": " + method);
  }

  /**
   * Returns null rather than the input when the first character is not uppercase; callers keep the
   * original name in that case.
   */
  public String lowerFirstCharacter(String string)
  {
    if(Character.isUpperCase(string.charAt(0)))
    {
      char[] newChars = string.toCharArray();
      newChars[0] = string.substring(0, 1).toLowerCase().charAt(0);

      return new String(newChars);
    }

    return null;
  }


  /**
   * Turns a missing class into an unchecked NoClassDefFoundError so the ternary cache expressions
   * need no checked exception handling.
   */
  static Class loadClass(String name)
  {
    try
    {
      return Class.forName (name);
    }
    catch(ClassNotFoundException ex)
    {
      throw new NoClassDefFoundError (ex.getMessage());
    }
  }

  /**
   * Class caches shared by all instances, filled on first use by the inline ternary expressions
   * above.
   */
  static Class collectionType;
  static Class setType;
  static Class mapType;
  static Class listType;
  static Class ejbObjectType;
  static Class ejbLocalObjectType;
  static Class objectType;
}
