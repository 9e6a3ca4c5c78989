/*
 * Parses one entity bean from ejb-jar.xml into the `fields` map, keyed by cmp-field name, and
 * takes its entity-deployment settings through parseOrionAttribute and parseOrionXML. `initialize`
 * loads the prim-key-class. `EJBRelation.Role` then adds cmr-fields and synthetic relation fields
 * through `addRelationField`. `initializeCMPFields` runs once: it types every field, separates the
 * key from the rest, and must come after both steps, because it needs the key class, the bean
 * class and the resolved relation peers. Later, `getDataSourceContainer` and `createHomeInstance`
 * build the runtime objects from these settings, and `writeXML` and `writeOrionXML` write the
 * descriptor back.
 */
package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.Application;
import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.RoleUser;
import com.dorbevel.server.deployment.SecurityRole;
import com.dorbevel.server.ejb.AbstractEJBHome;
import com.dorbevel.server.ejb.DataSourceConnectionContainer;
import com.dorbevel.server.ejb.DorbevelEJBMetaData;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.EntityEJBHome;
import com.dorbevel.server.ejb.compilation.EntityBeanCompilation;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.database.TableNameContainer;
import com.dorbevel.sql.OrionCMTDataSource;
import com.dorbevel.util.LogEvent;
import com.dorbevel.util.Logger;
import com.dorbevel.util.LoggerContext;
import com.dorbevel.xml.XMLUtils;
import com.sun.enterprise.deployment.EjbCMPEntityDescriptor;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import javax.ejb.EJBHome;
import javax.naming.NamingException;

import org.w3c.dom.Node;

/**
 * Descriptor of an entity bean: the entity element of ejb-jar.xml and the entity-deployment of
 * orion-ejb-jar.xml. Attributes of entity-deployment besides those of every bean: table,
 * data-source, exclusive-write-access, locking-mode (pessimistic, optimistic, read-only, old),
 * isolation (uncommitted, committed, repeatable_read, serializable), validity-timeout (ms),
 * instance-cache-timeout (s), delay-updates-until-commit, do-select-before-insert, force-update
 * and update-changed-fields-only. Children: primkey-mapping and cmp-field-mapping elements,
 * finder-methods, the reference mappings and context-bindings.
 *
 * The primary key is the primkey-field; or, for a compound prim-key-class, a structure of the
 * cmp-fields named like its public fields; or, when the key class is java.lang.Object, an
 * automatic identity (a java.lang.Long in column "autoid"). getContainerManagedFields holds the
 * other fields: the cmp-fields, the cmr-fields and the synthetic relation fields.
 */
public class EntityBeanDescriptor
  extends ExposableBeanDescriptor
  implements PrimaryKeyContext, TableNameContainer
{
  /**
   * The index of a mode name is the value stored in `lockingMode`. Entry 0 is null so that 0 can
   * mark "no name matched" in parseOrionAttribute.
   */
  private static final String[] LOCKING_MODES = { null, "pessimistic", "optimistic", "read-only", "old" };

  private boolean containerManaged;
  private String primaryKeyClassName;
  private Class primaryKeyClass;
  private String primaryKeyFieldName;
  private boolean reentrant;
  private String cmpVersion = "2.x";
  private String abstractSchemaName;
  /**
   * A `LinkedHashMap` keeps the declaration order. It holds the cmp-fields, the "autoid" field of
   * an automatic identity, and the relation fields added later. Key fields stay in it, so lookups
   * by name also find them.
   */
  private Map fields = new LinkedHashMap();
  private List queries = new ArrayList();

  private String tableName;
  private String dataSourceName;
  private boolean exclusiveWriteAccess;
  /**
   * The default is 2, optimistic. getMainOrionAttributes writes locking-mode only when the value
   * differs from 2.
   */
  private int lockingMode = 2;
  /**
   * This is set once an isolation attribute is read, even an invalid one. It decides whether
   * isolation is written back, and it is handed to the connection container.
   */
  private boolean isolationSet;
  private int isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
  private int validityTimeout;
  /**
   * The value is in seconds. "never" is stored as 0, and 60 is the default that
   * getMainOrionAttributes leaves out.
   */
  private int instanceCacheTimeout = 60;
  private boolean delayUpdatesUntilCommit = true;
  private boolean doSelectBeforeInsert = true;
  private boolean forceUpdate;
  private boolean updateOnlyAffected = true;
  private List finderMethods = new ArrayList();

  private ContainerManagedField primaryKey;
  /**
   * This stays null until initializeCMPFields runs. It then holds every entry of `fields` except
   * the key fields, in map order.
   */
  private Set containerManagedFields;
  /**
   * The guard makes initializeCMPFields a one-time step. writeOrionXML also checks it, to choose
   * between mapping output and plain field output.
   */
  private boolean cmpFieldsInitialized;
  private boolean cmp20Compiled;
  private EntityBeanCompilation localCompilation;
  private EntityBeanCompilation remoteCompilation;
  private DataSourceConnectionContainer dataSourceContainer;
  private EjbCMPEntityDescriptor ejbqlDescriptor;
  /**
   * getPrimaryKey(container, schema) sets this. Any field initialization that runs before that
   * call sees null here.
   */
  DatabaseSchema schema;

  public EntityBeanDescriptor(EJBPackage jar, Node node)
    throws InstantiationException
  {
    super(jar);
    beanType = "entity";

    // Each child is matched by element name. Names not handled here go to the superclass's
    // parseAssemblyNode, and a name neither side accepts is an assembly error.
    for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      String name = child.getNodeName();

      if(XMLUtils.isCommentOrID(name))
        continue;

      // The text is read for every child, but the cmp-field and query branches use the child node
      // instead.
      String text = XMLUtils.getStringValue(child);

      // Only "Container" (in any case) makes the bean container-managed. Any other value means
      // bean-managed persistence.
      if(name.equals("persistence-type"))
        containerManaged = text.equalsIgnoreCase("Container");
      else if(name.equals("prim-key-class"))
        primaryKeyClassName = text;
      else if(name.equals("reentrant"))
        reentrant = text.equalsIgnoreCase("True");
      else if(name.equals("cmp-version"))
        cmpVersion = text;
      else if(name.equals("abstract-schema-name"))
        abstractSchemaName = text;
      else if(name.equals("cmp-field"))
      {
        String fieldName = XMLUtils.getSubnodeValue(child, "field-name");
        if(fieldName == null)
          throw new InvalidEJBAssemblyException("cmp-field without a field-name", "22.5");
        // A repeated field-name replaces the earlier entry. It keeps the first one's position,
        // because re-putting a key does not change a `LinkedHashMap`'s order.
        fields.put(fieldName, new ContainerManagedField(null, this, fieldName));
      }
      else if(name.equals("primkey-field"))
        primaryKeyFieldName = text;
      else if(name.equals("query"))
        queries.add(new EJBQuery(child));
      else if(!super.parseAssemblyNode(child))
        throw new InvalidEJBAssemblyException("Unknown entity subtag: " + name, "22.5");
    }

    // These checks run after the loop because the subelements may appear in any order.
    if(getName() == null)
      throw new InvalidEJBAssemblyException("entity tag with missing ejb-name subtag", "22.5");
    if(primaryKeyClassName == null)
      throw new InvalidEJBAssemblyException("entity " + getName() + " without a prim-key-class", "22.5");
    if(primaryKeyFieldName != null && !fields.containsKey(primaryKeyFieldName))
      throw new InvalidEJBAssemblyException("primkey-field " + primaryKeyFieldName + " of entity " + getName() + " is not a cmp-field", "10.8.1");
    // At this point prim-key-class is known not to be null. So an automatic identity here means
    // container-managed, with no primkey-field and java.lang.Object as the key class. The added
    // "autoid" entry replaces any cmp-field of that name.
    if(isAutomaticIdentity())
      fields.put("autoid", new ContainerManagedField(null, this, "autoid"));
  }

  /**
   * This is shared by all entity descriptors and loaded on first use by the expression below.
   */
  static Class entityBeanClass;

  public void initialize(EJBDeploymentContext context)
    throws InstantiationException
  {
    super.initialize(context);

    // The assignment inside the conditional fills the static cache the first time; later calls
    // reuse it. The check runs after super.initialize.
    if(!(entityBeanClass == null ? entityBeanClass = classForName("javax.ejb.EntityBean") : entityBeanClass).isAssignableFrom(ejbClass))
      throw new InvalidEJBAssemblyException(ejbClassName + " does not implement javax.ejb.EntityBean", "9.2.2");

    try
    {
      // The key class is loaded and initialized through the EJB class loader, so it must be
      // visible there. A missing class becomes an `InstantiationException`, not an assembly error.
      primaryKeyClass = Class.forName(primaryKeyClassName, true, context.getEJBClassLoader());
    }
    catch(ClassNotFoundException e)
    {
      throw new InstantiationException("prim-key-class '" + primaryKeyClassName + "' of entity '" + getName() + "' not found");
    }
  }

  /**
   * A field of the relation of the role, added when the relationships are resolved.
   */
  ContainerManagedField addRelationField(String name, EJBRelation.Role role, boolean synthetic)
    throws InstantiationException
  {
    // Any name already present is refused, including the name of an earlier relation field. For
    // example, two relations that give one bean the same cmr-field name fail on the second one.
    if(fields.containsKey(name))
      throw new InvalidEJBAssemblyException("cmr-field " + name + " of entity " + getName() + " is also a cmp-field", "10.3.12");

    ContainerManagedField field = new ContainerManagedField(null, this, name);
    // The role and the synthetic flag stored here are what getPropertyType reads through
    // isSynthetic and getPeer.
    field.setRelation(role, synthetic);
    // The field is appended to the map. It only reaches `containerManagedFields` if it is added
    // before initializeCMPFields builds that set.
    fields.put(name, field);

    return field;
  }

  public boolean isContainerManaged()
  {
    return containerManaged;
  }

  public boolean isCMP2_0()
  {
    // Any version that does not begin with "1" counts as 2.x. For example, the default "2.x" and
    // "2.0" both count, and "1.1" does not.
    return !cmpVersion.startsWith("1");
  }

  public boolean isAutomaticIdentity()
  {
    return containerManaged && primaryKeyFieldName == null && (primaryKeyClassName == null || primaryKeyClassName.equals("java.lang.Object"));
  }

  public boolean isReentrant()
  {
    return reentrant;
  }

  public boolean hasExclusiveWriteAccess()
  {
    return exclusiveWriteAccess;
  }

  /**
   * 1 pessimistic (select for update), 2 optimistic, 3 read-only, 4 the plain entity objects.
   */
  public int getLockingMode()
  {
    return lockingMode;
  }

  public boolean getIsolationSet()
  {
    return isolationSet;
  }

  public int getIsolationLevel()
  {
    return isolationLevel;
  }

  public int getValidityTimeout()
  {
    return validityTimeout;
  }

  public int getInstanceCacheTimeout()
  {
    return instanceCacheTimeout;
  }

  public boolean getDelayUpdatesUntilCommit()
  {
    return delayUpdatesUntilCommit;
  }

  public boolean getDoSelectBeforeInsert()
  {
    return doSelectBeforeInsert;
  }

  public boolean getForceUpdate()
  {
    return forceUpdate;
  }

  public boolean getUpdateOnlyAffected()
  {
    return updateOnlyAffected;
  }

  public String getDataSourceName()
  {
    return dataSourceName;
  }

  public void setDataSourceName(String name)
  {
    this.dataSourceName = name;
  }

  public String getTableName()
  {
    return getTableName(true);
  }

  /**
   * The table, or with defaultToName its default: the bean name.
   */
  public String getTableName(boolean defaultToName)
  {
    // Example: with no table set, getTableName(true) gives the bean name and getTableName(false)
    // gives null. Once a table is set, both give that table.
    return tableName != null || !defaultToName ? tableName : getName();
  }

  public void setTableName(String name)
  {
    this.tableName = name;
  }

  public String getAbstractSchemaName()
  {
    // When no abstract-schema-name is given, the bean name is used, just as for the table.
    return abstractSchemaName != null ? abstractSchemaName : getName();
  }

  public List getQueries()
  {
    return queries;
  }

  public List getFinderMethods()
  {
    return finderMethods;
  }

  public Class getPrimaryKeyClass()
  {
    return primaryKeyClass;
  }

  public String getPrimaryKeyClassName()
  {
    return primaryKeyClassName;
  }

  /**
   * The class of the keys at run time: java.lang.Long for automatic identities.
   */
  public String getRuntimePrimaryKeyClassName()
  {
    // For an automatic identity, the declared java.lang.Object key is replaced by the `Long` that
    // the "autoid" field holds.
    return isAutomaticIdentity() ? "java.lang.Long" : primaryKeyClassName;
  }

  /**
   * The name of the primkey-field, or null.
   */
  public String getPrimaryKeyField()
  {
    return primaryKeyFieldName;
  }

  public ContainerManagedField getPrimaryKey()
  {
    // The first call may initialize the fields with the jar's container and whatever schema has
    // been set so far.
    initializeFieldsLazily();
    return primaryKey;
  }

  /**
   * The primary key, its columns checked against the schema the bean's data source uses.
   */
  public ContainerManagedField getPrimaryKey(EJBContainer container, DatabaseSchema schema)
    throws InstantiationException
  {
    // On a first call, initializeCMPFields sees the `schema` field as it was before this call. The
    // new schema is stored afterwards and used to check the key's names.
    initializeCMPFields(container);
    this.schema = schema;
    primaryKey.checkName(schema);
    return primaryKey;
  }

  public Set getContainerManagedFields()
  {
    initializeFieldsLazily();
    return containerManagedFields;
  }

  public ContainerManagedField getContainerManagedField(String name, PrimaryKeyContext context)
  {
    // The lookup covers key, cmp, relation and synthetic fields alike. It gives null for an
    // unknown name.
    return (ContainerManagedField)fields.get(name);
  }

  /**
   * The checked exception is rewrapped as an `IllegalStateException` that carries only the
   * message. This lets the plain getters call it without declaring `InstantiationException`.
   */
  private void initializeFieldsLazily()
  {
    if(!cmpFieldsInitialized)
    {
      try
      {
        initializeCMPFields(jar.getContainer());
      }
      catch(InstantiationException e)
      {
        throw new IllegalStateException(e.getMessage());
      }
    }
  }

  /**
   * Gives the key and the fields their types, from the bean's accessors (CMP 2.x) or public
   * fields (CMP 1.x), and separates the key from the other fields.
   */
  public void initializeCMPFields(EJBContainer container)
    throws InstantiationException
  {
    if(cmpFieldsInitialized)
      return;
    // The flag is set before any work is done. If a step below throws, later calls return at once
    // instead of retrying, and `containerManagedFields` is left as it stood.
    cmpFieldsInitialized = true;
    containerManagedFields = new LinkedHashSet();

    // For bean-managed persistence, a single "primaryKey" field typed by the key class stands for
    // the key. `containerManagedFields` stays empty.
    if(!containerManaged)
    {
      primaryKey = new ContainerManagedField(null, this, "primaryKey");
      primaryKey.init(container, schema, ejbClass, primaryKeyClass);
      return;
    }

    Set keyFields = new LinkedHashSet();

    if(primaryKeyFieldName != null || isAutomaticIdentity())
    {
      // The constructor guarantees the chosen entry exists: primkey-field must name a cmp-field,
      // and "autoid" is added for automatic identities.
      primaryKey = (ContainerManagedField)fields.get(isAutomaticIdentity() ? "autoid" : primaryKeyFieldName);
      // The "autoid" field is typed `Long`. A primkey-field takes the type of its accessor (2.x)
      // or its public field (1.x).
      primaryKey.init(container, schema, ejbClass, isAutomaticIdentity() ? Long.class : getPropertyType(primaryKeyFieldName, primaryKey));
      keyFields.add(primaryKey);
    }
    else
    {
      // A compound key is built from the key class's public instance fields. The `TreeSet` orders
      // them by their natural ordering, not by the order getFields returns.
      TreeSet properties = new TreeSet();
      Field[] keyClassFields = primaryKeyClass.getFields();

      for(int i = 0; i < keyClassFields.length; i++)
      {
        // Only public instance fields of the key class make up the key. Static fields, such as
        // constants, are skipped.
        if(Modifier.isStatic(keyClassFields[i].getModifiers()))
          continue;

        ContainerManagedField field = (ContainerManagedField)fields.get(keyClassFields[i].getName());
        // Each key-class field needs a cmp-field of the same name. Example: a key with public
        // fields id and region needs cmp-fields named id and region.
        if(field == null)
          throw new InvalidEJBAssemblyException("Field " + keyClassFields[i].getName() + " of prim-key-class " + primaryKeyClassName + " is not a cmp-field of entity " + getName(), "10.8.2");

        field.setFieldDescriptor(keyClassFields[i]);
        // Key parts take their type from the key class's field, not from the bean's accessors.
        field.init(container, schema, ejbClass, keyClassFields[i].getType());
        properties.add(field);
      }

      if(properties.isEmpty())
        throw new InvalidEJBAssemblyException("prim-key-class " + primaryKeyClassName + " of entity " + getName() + " has no public fields", "10.8.2");

      // The compound key is a separate "primaryKey" field with persistence type 3. writeOrionXML
      // and addColumns expand type 3 into its property fields.
      primaryKey = new ContainerManagedField(null, this, "primaryKey");
      primaryKey.setProperties(properties);
      primaryKey.setPersistenceType((byte)3);
      primaryKey.init(container, schema, ejbClass, primaryKeyClass);
      keyFields.addAll(properties);
    }

    // Everything that is not part of the key goes to `containerManagedFields`, in declaration
    // order. That includes cmr-fields and synthetic fields.
    for(Iterator i = fields.values().iterator(); i.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField)i.next();

      if(!keyFields.contains(field))
        containerManagedFields.add(field);
    }

    // Typing comes last, so relation fields are typed after all fields have been split. Synthetic
    // ones need the peer role's source to be resolved already.
    for(Iterator i = containerManagedFields.iterator(); i.hasNext(); )
    {
      ContainerManagedField field = (ContainerManagedField)i.next();
      field.init(container, schema, ejbClass, getPropertyType(field.getName(), field));
    }
  }

  /**
   * The type of the field: of its accessors (CMP 2.x) or public field (CMP 1.x); for a synthetic
   * relation field, a reference to the other bean or a collection of them.
   */
  public Class getPropertyType(String name, ContainerManagedField field)
    throws InstantiationException
  {
    // Synthetic fields exist only on a role whose multiplicity is Many (see
    // `EJBRelation.Role.resolveField`). If the peer is also Many, the relation is many-to-many and
    // the field is a `Collection`. Otherwise it points to the one peer bean, through its local
    // interface when it has one and its remote interface when not.
    if(field != null && field.isSynthetic())
    {
      EJBRelation.Role peer = field.getPeer();
      // The source was checked to be an `EntityBeanDescriptor` by
      // `EJBRelation.Role.resolveSource`, so this cast holds once relations are resolved.
      ExposableBeanDescriptor other = (ExposableBeanDescriptor)peer.getRoleSource().getResolved();

      return peer.isMany() ? java.util.Collection.class : other.getLocal() != null ? other.getLocal() : other.getRemote();
    }

    if(isCMP2_0())
    {
      PropertyDescriptor property = getProperty(name);

      if(property != null)
        return property.getPropertyType();
    }
    else
    {
      try
      {
        // For CMP 1.x the field must be a public field of the bean class. A `NoSuchFieldException`
        // falls through to the error below.
        return ejbClass.getField(name).getType();
      }
      catch(NoSuchFieldException e)
      {
      }
    }

    // The error cites a different section for accessors (2.x) and for public fields (1.x).
    throw new InvalidEJBAssemblyException("No " + (isCMP2_0() ? "accessors" : "public field") + " for field " + name + " in " + ejbClassName, isCMP2_0() ? "10.3.1" : "11.2.1");
  }

  private PropertyDescriptor getProperty(String name)
    throws InstantiationException
  {
    try
    {
      // The bean info includes inherited properties. A property matches when its name, after
      // getPropertyName, equals the field name.
      PropertyDescriptor[] properties = Introspector.getBeanInfo(ejbClass).getPropertyDescriptors();

      for(int i = 0; i < properties.length; i++)
      {
        // `Introspector` keeps names such as "URL" unchanged, so getPropertyName is applied before
        // comparing. Accessors getURL/setURL therefore match a field named "uRL".
        if(getPropertyName(properties[i].getName()).equals(name))
          return properties[i];
      }

      return null;
    }
    catch(IntrospectionException e)
    {
      throw new InstantiationException("Error introspecting " + ejbClassName + ": " + e.getMessage());
    }
  }

  /**
   * The field name of a bean property: its name with the first letter in lower case ("URL"
   * gives "uRL").
   */
  static String getPropertyName(String property)
  {
    // The empty name is returned as is, because charAt(0) would throw on it.
    return property.length() == 0 ? property : Character.toLowerCase(property.charAt(0)) + property.substring(1);
  }

  public boolean isPropertyMethod(Method method)
    throws IntrospectionException
  {
    PropertyDescriptor[] properties = Introspector.getBeanInfo(ejbClass).getPropertyDescriptors();

    for(int i = 0; i < properties.length; i++)
    {
      // A method counts only as the getter or setter of a property whose normalized name is a key
      // in `fields`. The bean is introspected again on every call.
      if((method.equals(properties[i].getReadMethod()) || method.equals(properties[i].getWriteMethod())) &&
         fields.containsKey(getPropertyName(properties[i].getName())))
        return true;
    }

    return false;
  }

  public Method getFindByPrimaryKeyMethod(boolean local)
    throws InstantiationException
  {
    // A missing home interface is handled like a missing method, so both cases raise the same
    // assembly error.
    Class home = getHome(local);

    try
    {
      if(home == null)
        throw new NoSuchMethodException();
      // The parameter must be exactly the loaded key class, so initialize must have run. getMethod
      // finds only public methods, including inherited ones.
      return home.getMethod("findByPrimaryKey", new Class[] { primaryKeyClass });
    }
    catch(NoSuchMethodException e)
    {
      throw new InvalidEJBAssemblyException("The " + (local ? "local-home" : "home") + " of entity " + getName() + " lacks findByPrimaryKey(" + primaryKeyClassName + ")", "10.5.6");
    }
  }

  /**
   * The bean as the EJB-QL translation sees it: schema name, table, the columns of its fields
   * (paths as EJB-QL writes them) and its queries.
   */
  public Object getEjbqlDescriptor()
  {
    // The descriptor is built once and cached. Queries or fields added after the first call are
    // not in it.
    if(ejbqlDescriptor == null)
    {
      Map columns = new HashMap();
      ejbqlDescriptor = new EjbCMPEntityDescriptor(getAbstractSchemaName(), getTableName(), columns);

      // Each query is registered with its method name, parameter names and EJB-QL text.
      for(int i = 0; i < queries.size(); i++)
      {
        EJBQuery query = (EJBQuery)queries.get(i);
        ejbqlDescriptor.addQuery(query.getMethod().getName(), query.getMethod().getParameterNames(), query.getEjbQl());
      }

      // Column paths are gathered from every entry of `fields`, key fields included.
      for(Iterator i = fields.values().iterator(); i.hasNext(); )
        addColumns(columns, "", (ContainerManagedField)i.next());
    }

    return ejbqlDescriptor;
  }

  private static void addColumns(Map columns, String prefix, ContainerManagedField field)
  {
    List names = field.getColumnNames();

    // Types 2 and 3 are structures, so their parts are added with the parent's name as prefix.
    // Example: a field addr with part street mapped to column STREET gives the entry "addr.street"
    // → STREET.
    if(field.getPersistenceType() == 2 || field.getPersistenceType() == 3)
    {
      for(Iterator i = field.getPropertyFields().iterator(); i.hasNext(); )
        addColumns(columns, prefix + field.getName() + ".", (ContainerManagedField)i.next());
    }
    else if(names.size() == 1)
      columns.put(prefix + field.getName(), names.get(0));
  }

  public boolean getCmp20_compiled()
  {
    return cmp20Compiled;
  }

  public void setCmp20_compiled(boolean compiled)
  {
    this.cmp20Compiled = compiled;
  }

  public EntityBeanCompilation getEntityBeanCompilation(boolean local)
  {
    // Two compilations are kept per bean, one for the local view and one for the remote view,
    // chosen by the flag.
    return local ? localCompilation : remoteCompilation;
  }

  public void setEntityBeanCompilation(EntityBeanCompilation compilation, boolean local)
  {
    if(local)
      localCompilation = compilation;
    else
      remoteCompilation = compilation;
  }

  /**
   * The pool of connections to the bean's CMT data source (its ejb-location), made once.
   */
  public DataSourceConnectionContainer getDataSourceContainer(EJBContainer container)
    throws InstantiationException
  {
    // The container is made on the first call and reused. The isolation settings in force at that
    // moment are the ones it keeps.
    if(dataSourceContainer == null)
    {
      final Application application = container.getApplication();
      // The application turns the data-source attribute into the CMT source name that is looked
      // up.
      String location = application.getProperCMTSourceName(dataSourceName);
      Object source;

      try
      {
        source = application.getContext().lookup(location);
      }
      catch(NamingException e)
      {
        throw new InstantiationException("No data source at " + location + " for entity " + getName() + ": " + e.getMessage());
      }

      // The bound object must be an `OrionCMTDataSource`; anything else, including null, is
      // rejected.
      if(!(source instanceof OrionCMTDataSource))
        throw new InstantiationException(location + " is not the ejb-location of a data source (entity " + getName() + ")");

      // This logger only forwards events to the application log. Its other methods do nothing.
      Logger logger = new Logger()
      {
        public void log(LogEvent event)
        {
          application.log(event);
        }

        public void setContext(LoggerContext context)
        {
        }

        public void setLogTimestamp(boolean logTimestamp)
        {
        }

        public void close()
        {
        }

        public void init(Properties properties)
        {
        }
      };

      DataSourceConnectionContainer connections = new DataSourceConnectionContainer(application.getServer(), location, isolationLevel, (OrionCMTDataSource)source, logger);
      connections.setIsolationSet(isolationSet);

      try
      {
        // A failed schema lookup is ignored, and the container is used without a database schema.
        connections.setDatabaseSchema(application.getDatabaseSchema(location));
      }
      catch(InstantiationException e)
      {
      }

      dataSourceContainer = connections;
    }

    return dataSourceContainer;
  }

  public AbstractEJBHome createHomeInstance(EJBContainer container, ClassLoader loader, boolean local)
    throws InstantiationException
  {
    String wrapper = local ? getLocalHomeWrapperClassName() : getHomeWrapperClassName();

    // A null name means no wrapper class was generated for that view.
    if(wrapper == null)
      throw new InstantiationException("No " + (local ? "local " : "") + "home wrapper was generated for entity " + getName());

    try
    {
      // The generated home is loaded through the given loader and made through its public
      // no-argument constructor.
      EntityEJBHome home = (EntityEJBHome)Class.forName(wrapper, true, loader).getConstructor().newInstance();

      home.setBeanDescriptor(this);
      home.setContainer(container, jar.getDeployment(), getRoleReferences());
      home.setContainerManagedTransactions(true);
      home.setTransactionManager(container.getApplication().getServer().getTransactionManager());
      home.setHasExclusiveWriteAccess(exclusiveWriteAccess);

      // Metadata is only set for homes that implement the remote `EJBHome` interface. A local home
      // gets none.
      if(home instanceof EJBHome)
        home.setMetaData(new DorbevelEJBMetaData((EJBHome)home, getRemote(), getHome(), primaryKeyClass, false, false, 0, 0));

      home.setBindingPath(getLocation());

      // Only container-managed beans get a data source container. Bean-managed ones manage their
      // own connections.
      if(containerManaged)
        home.dataSourceContainer = getDataSourceContainer(container);

      // A run-as identity must name a security role of the jar. Otherwise the home is not created.
      if(getSecurityIdentity() != null && getSecurityIdentity().getSpecifiedIdentity() != null)
      {
        SecurityRole role = jar.getSecurityRole(getSecurityIdentity().getSpecifiedIdentity());
        if(role == null)
          throw new InvalidEJBAssemblyException("No role named '" + getSecurityIdentity().getSpecifiedIdentity() + "' as specified in security-identity found in " + jar, "22.5");
        home.setRunAsUser(new RoleUser(role));
      }

      // The cache check interval and any minimum instances are set up before the home is
      // registered with the POA.
      home.setCacheCheckInterval();
      if(minInstances > 0)
        home.createMinInstances();

      home.registerWithPOA();

      return home;
    }
    catch(InstantiationException e)
    {
      // An `InstantiationException` passes through unchanged. Any other exception is logged, then
      // wrapped with its class name and message.
      throw e;
    }
    catch(Exception e)
    {
      container.getApplication().log("Error creating home instance for " + getName(), e);
      throw new InstantiationException("Error creating home instance: " + e.getClass().getName() + " (" + e.getMessage() + ")");
    }
  }

  public String getRedeployReason(long lastModified)
  {
    // The class file path comes from the class name. For example, a.b.Key is checked as
    // a/b/Key.class in the jar.
    if(primaryKeyClassName != null && jar.getFileLastModified(primaryKeyClassName.replace('.', '/').concat(".class")) > lastModified)
      return "Class '" + primaryKeyClassName + "' had been updated";

    return super.getRedeployReason(lastModified);
  }

  protected void parseOrionAttribute(String key, String value)
    throws InstantiationException
  {
    if(key.equals("table"))
      tableName = value;
    else if(key.equals("data-source"))
      dataSourceName = value;
    else if(key.equals("exclusive-write-access"))
      exclusiveWriteAccess = value.equalsIgnoreCase("true");
    else if(key.equals("locking-mode"))
    {
      // The mode is reset to 0, then matched case-insensitively from index 1, which skips the null
      // entry. For example, "Read-Only" gives 3. If nothing matches, it stays 0 and an exception
      // is thrown.
      lockingMode = 0;
      for(int i = 1; i < LOCKING_MODES.length; i++)
      {
        if(LOCKING_MODES[i].equalsIgnoreCase(value))
          lockingMode = i;
      }
      if(lockingMode == 0)
        throw new InstantiationException("Unknown locking-mode '" + value + "' of entity " + getName());
    }
    else if(key.equals("isolation"))
    {
      // The flag is set before the value is checked, so it is already true when an unknown value
      // throws.
      isolationSet = true;
      if(value.equalsIgnoreCase("uncommitted"))
        isolationLevel = Connection.TRANSACTION_READ_UNCOMMITTED;
      else if(value.equalsIgnoreCase("committed"))
        isolationLevel = Connection.TRANSACTION_READ_COMMITTED;
      else if(value.equalsIgnoreCase("repeatable_read") || value.equalsIgnoreCase("repeatable-read"))
        isolationLevel = Connection.TRANSACTION_REPEATABLE_READ;
      else if(value.equalsIgnoreCase("serializable"))
        isolationLevel = Connection.TRANSACTION_SERIALIZABLE;
      else
        throw new InstantiationException("Unknown isolation '" + value + "' of entity " + getName());
    }
    else if(key.equals("validity-timeout"))
      validityTimeout = XMLUtils.parseInt(key, value);
    else if(key.equals("instance-cache-timeout"))
      instanceCacheTimeout = value.equalsIgnoreCase("never") ? 0 : XMLUtils.parseInt(key, value);
    else if(key.equals("delay-updates-until-commit"))
      delayUpdatesUntilCommit = !value.equalsIgnoreCase("false");
    else if(key.equals("do-select-before-insert"))
      doSelectBeforeInsert = !value.equalsIgnoreCase("false");
    else if(key.equals("force-update"))
      forceUpdate = value.equalsIgnoreCase("true");
    else if(key.equals("update-changed-fields-only"))
      updateOnlyAffected = !value.equalsIgnoreCase("false");
    else
      super.parseOrionAttribute(key, value);
  }

  public void parseOrionXML(Node node)
    throws InstantiationException
  {
    // The superclass's parsing runs first, then the entity-specific children are handled.
    super.parseOrionXML(node);

    for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      String name = child.getNodeName();

      if(XMLUtils.isCommentOrID(name))
        continue;

      if(name.equals("cmp-field-mapping"))
        parseFieldMapping(child);
      else if(name.equals("primkey-mapping"))
      {
        // Inside primkey-mapping, only cmp-field-mapping children are read. Other children are
        // skipped without error.
        for(Node mapping = child.getFirstChild(); mapping != null; mapping = mapping.getNextSibling())
        {
          if(mapping.getNodeName().equals("cmp-field-mapping"))
            parseFieldMapping(mapping);
        }
      }
      else if(name.equals("finder-method"))
      {
        FinderMethod finder = new FinderMethod(child);

        for(int i = 0; i < queries.size(); i++)
        {
          MethodDescriptor method = ((EJBQuery)queries.get(i)).getMethod();
          // A query matches when the names are equal and, if both sides list parameters, the lists
          // are equal. A null list on either side matches any parameters. When several queries
          // match, the last one is kept.
          if(method.getName().equals(finder.getMethod().getName()) &&
             (method.getParameterNames() == null || finder.getMethod().getParameterNames() == null ||
              java.util.Arrays.equals(method.getParameterNames(), finder.getMethod().getParameterNames())))
            finder.setEJBQuery((EJBQuery)queries.get(i));
        }

        finderMethods.add(finder);
      }
      else if(!parseOrionNode(child))
        throw new InstantiationException("Unknown entity-deployment tag: " + name);
    }

    // The DMS attributes are recorded only after all children have been parsed.
    addDMSAttrs();
  }

  private void parseFieldMapping(Node node)
    throws InstantiationException
  {
    String name = XMLUtils.getNodeAttribute(node, "name");
    ContainerManagedField field = (ContainerManagedField)fields.get(name);

    if(field == null)
    {
      // The synthetic relation fields made by `EJBRelation.Role` have names beginning with "__". A
      // mapping for such a name that is not in `fields` is skipped instead of rejected.
      if(name != null && name.startsWith("__"))
        return;
      throw new InstantiationException("cmp-field-mapping for '" + name + "', which is no field of entity " + getName());
    }

    field.parseOrionXML(node);
  }

  protected void addDMSAttrs()
  {
    if(ApplicationServer.DMS_GATE)
    {
      // Nothing is recorded when the DMS gate is off, not even the superclass's attributes.
      ApplicationServer.stateFactory().create(getBeanNoun("entity"), "persistence-type", "", "persistence type", containerManaged ? "Container" : "Bean");
      super.addDMSAttrs();
    }
  }

  public StringBuffer getMainOrionAttributes()
  {
    StringBuffer buffer = super.getMainOrionAttributes();

    // Each attribute is written only when it differs from its default. Reading the output back
    // therefore restores the same values.
    if(tableName != null)
      buffer.append(" table=\"" + XMLUtils.encode(tableName) + "\"");
    if(dataSourceName != null)
      buffer.append(" data-source=\"" + XMLUtils.encode(dataSourceName) + "\"");
    if(exclusiveWriteAccess)
      buffer.append(" exclusive-write-access=\"true\"");
    if(lockingMode != 2)
      buffer.append(" locking-mode=\"" + LOCKING_MODES[lockingMode] + "\"");
    // Any level other than the three named here is written as "committed".
    if(isolationSet)
      buffer.append(" isolation=\"" + (isolationLevel == Connection.TRANSACTION_READ_UNCOMMITTED ? "uncommitted" : isolationLevel == Connection.TRANSACTION_REPEATABLE_READ ? "repeatable_read" : isolationLevel == Connection.TRANSACTION_SERIALIZABLE ? "serializable" : "committed") + "\"");
    if(validityTimeout != 0)
      buffer.append(" validity-timeout=\"" + validityTimeout + "\"");
    if(instanceCacheTimeout != 60)
      buffer.append(" instance-cache-timeout=\"" + instanceCacheTimeout + "\"");
    if(!delayUpdatesUntilCommit)
      buffer.append(" delay-updates-until-commit=\"false\"");
    if(!doSelectBeforeInsert)
      buffer.append(" do-select-before-insert=\"false\"");
    if(forceUpdate)
      buffer.append(" force-update=\"true\"");
    if(!updateOnlyAffected)
      buffer.append(" update-changed-fields-only=\"false\"");

    return buffer;
  }

  public void writeOrionXML(PrintWriter out, String indention)
    throws IOException
  {
    out.println(indention + "<entity-deployment" + getMainOrionAttributes() + ">");

    // Mappings are written this way only for container-managed beans after initializeCMPFields. A
    // compound key writes its parts, and other keys write themselves.
    if(containerManaged && cmpFieldsInitialized)
    {
      out.println(indention + "\t<primkey-mapping>");
      if(primaryKey.getPersistenceType() == 3)
      {
        for(Iterator i = primaryKey.getPropertyFields().iterator(); i.hasNext(); )
          ((ContainerManagedField)i.next()).writeOrionXML(out, indention + "\t\t");
      }
      else
        primaryKey.writeOrionXML(out, indention + "\t\t");
      out.println(indention + "\t</primkey-mapping>");

      for(Iterator i = containerManagedFields.iterator(); i.hasNext(); )
      {
        ContainerManagedField field = (ContainerManagedField)i.next();
        // Synthetic fields are not written; they are made again from the relationships.
        if(!field.isSynthetic())
          field.writeOrionXML(out, indention + "\t");
      }
    }
    else
    {
      // Otherwise every entry of `fields` is written as is, key fields included.
      for(Iterator i = fields.values().iterator(); i.hasNext(); )
        ((ContainerManagedField)i.next()).writeOrionXML(out, indention + "\t");
    }

    for(int i = 0; i < finderMethods.size(); i++)
      ((FinderMethod)finderMethods.get(i)).writeOrionXML(out, indention + "\t");

    super.writeOrionXML(out, indention);
    out.println(indention + "</entity-deployment>");
  }

  public void writeXML(PrintWriter out, String indention)
    throws IOException
  {
    String inner = indention + "\t";

    out.println(indention + "<entity>");
    super.writeXML(out, indention);
    out.println(inner + "<persistence-type>" + (containerManaged ? "Container" : "Bean") + "</persistence-type>");
    out.println(inner + "<prim-key-class>" + XMLUtils.encode(primaryKeyClassName) + "</prim-key-class>");
    out.println(inner + "<reentrant>" + (reentrant ? "True" : "False") + "</reentrant>");

    if(containerManaged)
    {
      out.println(inner + "<cmp-version>" + XMLUtils.encode(cmpVersion) + "</cmp-version>");
      if(abstractSchemaName != null)
        out.println(inner + "<abstract-schema-name>" + XMLUtils.encode(abstractSchemaName) + "</abstract-schema-name>");

      for(Iterator i = fields.values().iterator(); i.hasNext(); )
      {
        ContainerManagedField field = (ContainerManagedField)i.next();
        // Relation fields come from the relationships element, and "autoid" is added by the
        // constructor. Neither is written as a cmp-field, so reading the output back does not
        // declare them.
        if(field.getEJBRelationshipRole() == null && !(isAutomaticIdentity() && field.getName().equals("autoid")))
          out.println(inner + "<cmp-field><field-name>" + XMLUtils.encode(field.getName()) + "</field-name></cmp-field>");
      }

      if(primaryKeyFieldName != null)
        out.println(inner + "<primkey-field>" + XMLUtils.encode(primaryKeyFieldName) + "</primkey-field>");
    }

    // References, the security identity and the queries follow the persistence elements, in this
    // order.
    XMLUtils.writeAll(getEnvironmentEntries(), out, inner);
    XMLUtils.writeAll(getEJBReferences(), out, inner);
    XMLUtils.writeAll(getSecurityRoleReferences(), out, inner);
    if(securityIdentity != null)
      securityIdentity.writeXML(out, inner);
    XMLUtils.writeAll(getResourceReferences(), out, inner);
    XMLUtils.writeAll(getResourceEnvironmentReferences(), out, inner);
    XMLUtils.writeAll(queries, out, inner);
    out.println(indention + "</entity>");
  }
}
