package com.dorbevel.server.ejb.deployment;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.EJBContainer;
import com.dorbevel.server.ejb.EJBPackageDeployment;
import com.dorbevel.server.ejb.FieldPersistenceManager;
import com.dorbevel.server.ejb.database.DatabaseSchema;
import com.dorbevel.server.ejb.database.TableIteration;
import com.dorbevel.xml.XMLUtils;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.w3c.dom.Node;

/**
 * A container-managed field and how it is stored. The persistence types:
 * -1 not stored (an EntityContext); 1 one column; 2 a structure stored property by property (a
 * dependent object); 3 a structure stored public field by field (a compound primary key);
 * 4 a reference to an entity, stored as that entity's primary key; 5 a list or a map, 7 a set,
 * 8 a collection, each stored in a table of its own through its ORMapping.
 *
 * The deployment descriptor may map the field:
 * &lt;cmp-field-mapping name="..." persistence-name="column" [ejb-reference-home="location"]
 * [persistence-manager="class"] [table="O/R table"]&gt;, with nested cmp-field-mappings naming
 * the columns of a structure's or a reference's parts.
 */
public class ContainerManagedField
  implements Comparable
{
  private String name;
  private PrimaryKeyContext context;
  private ContainerManagedField parent;
  private Class type;
  private byte persistenceType = 1;
  private String databaseName;
  private SortedSet properties;
  private Map subMappings;
  private PropertyDescriptor propertyDescriptor;
  private Field fieldDescriptor;
  private String ejbReferenceHome;
  private ContainerManagedField ejbReferenceField;
  private ORMapping orMapping;
  private EJBRelation.Role role;
  private boolean synthetic;
  private String persistenceManagerClass;
  private FieldPersistenceManager persistenceManager;
  String tableName;

  /**
   * node is the field's cmp-field-mapping, if any.
   */
  public ContainerManagedField(Object node, PrimaryKeyContext context, String name)
  {
    this.context = context;
    this.name = name;

    if(node instanceof Node)
      parseOrionXML((Node)node);
  }

  public String getName()
  {
    return name;
  }

  public Class getType()
  {
    return type;
  }

  public PrimaryKeyContext getContext()
  {
    return context;
  }

  /**
   * The bean the field belongs to, or null for a field of a dependent.
   */
  public BeanDescriptor getOwner()
  {
    return context instanceof BeanDescriptor ? (BeanDescriptor)context : null;
  }

  public int getPersistenceType()
  {
    return persistenceType;
  }

  public void setPersistenceType(byte persistenceType)
  {
    this.persistenceType = persistenceType;
  }

  /**
   * Makes the field a structure of the given fields.
   */
  public void setProperties(SortedSet properties)
  {
    this.properties = properties;
  }

  public Set getPropertyFields()
  {
    return properties == null ? Collections.EMPTY_SET : properties;
  }

  public ContainerManagedField getPropertyField(String propertyName)
  {
    for(Iterator i = getPropertyFields().iterator(); i.hasNext(); )
    {
      ContainerManagedField property = (ContainerManagedField)i.next();
      if(property.name.equals(propertyName))
        return property;
    }

    return null;
  }

  public PropertyDescriptor getPropertyDescriptor()
  {
    return propertyDescriptor;
  }

  public Field getFieldDescriptor()
  {
    return fieldDescriptor;
  }

  void setFieldDescriptor(Field field)
  {
    this.fieldDescriptor = field;
  }

  /**
   * The column, for a field of type 1.
   */
  public String getDatabaseName()
  {
    return databaseName != null ? databaseName : name;
  }

  void setDatabaseName(String databaseName)
  {
    this.databaseName = databaseName;
  }

  void rename(String name)
  {
    this.name = name;
  }

  /**
   * Makes this reference to the entity it belongs to use that entity's own key columns.
   */
  void useKeyColumns()
  {
    ejbReferenceField = referenceTo(((EntityBeanDescriptor)context).getPrimaryKey(), false);
  }

  /**
   * The name of the field within its outermost field, parts separated by ':'.
   */
  public String getCompoundName()
  {
    return parent == null ? name : parent.getCompoundName() + ":" + name;
  }

  public ORMapping getORMapping()
  {
    return orMapping;
  }

  public FieldPersistenceManager getPersistenceManager()
  {
    return persistenceManager;
  }

  public Dependent getDependent()
  {
    EJBPackage jar = getPackage();

    return jar == null || type == null ? null : jar.getDependent(type.getName());
  }

  /**
   * The role of the relation this field navigates, or null for a cmp-field.
   */
  public EJBRelation.Role getEJBRelationshipRole()
  {
    return role;
  }

  /**
   * The role at the other end of the relation, or null for a cmp-field.
   */
  public EJBRelation.Role getPeer()
  {
    return role == null ? null : role.getPeer();
  }

  /**
   * True when the beans this field refers to are removed with its bean.
   */
  public boolean isCascadeDelete()
  {
    return getPeer() != null && getPeer().isCascadeDelete();
  }

  /**
   * True for a field the container added for a relation the ejb-jar gives no cmr-field.
   */
  public boolean isSynthetic()
  {
    return synthetic;
  }

  void setRelation(EJBRelation.Role role, boolean synthetic)
  {
    this.role = role;
    this.synthetic = synthetic;

    if(role.getPeer().isMany())
      orMapping = new CollectionORMapping(this);
  }

  public String getEJBReferenceHome()
  {
    return ejbReferenceHome;
  }

  public void setEJBReferenceHome(String location)
  {
    this.ejbReferenceHome = location;
  }

  /**
   * The columns holding the referenced entity's primary key, for a field of type 4.
   */
  public ContainerManagedField getEJBReferenceField()
  {
    return ejbReferenceField;
  }

  /**
   * Gives the field its type and works out how it is stored.
   */
  public void init(EJBContainer container, DatabaseSchema schema, Class beanClass, Class type)
    throws InstantiationException
  {
    if(type == null)
      throw new InstantiationException("No type for field " + name);

    if(this.type == type)
    {
      checkName(schema);
      return;
    }

    this.type = type;

    if(persistenceManagerClass != null)
    {
      try
      {
        EJBPackage jar = getPackage();
        persistenceManager = (FieldPersistenceManager)Class.forName(persistenceManagerClass, true, jar == null ? getClass().getClassLoader() : jar.getEJBClassLoader()).getConstructor().newInstance();
      }
      catch(Exception e)
      {
        throw new InstantiationException("Error creating persistence-manager " + persistenceManagerClass + " of field " + name + ": " + e);
      }
    }

    if(type == javax.ejb.EntityContext.class)
      persistenceType = -1;
    else if(role != null && role.getPeer().isMany())
      persistenceType = (byte)(java.util.Set.class.isAssignableFrom(type) ? 7 : 8);
    else if(properties != null && (persistenceType == 2 || persistenceType == 3))
      ;
    else if(javax.ejb.EJBObject.class.isAssignableFrom(type) || javax.ejb.EJBLocalObject.class.isAssignableFrom(type))
      initializeEJBReferenceHome(container);
    else if(type == java.util.Collection.class || type == java.util.Set.class)
    {
      persistenceType = (byte)(type == java.util.Set.class ? 7 : 8);
      if(orMapping == null)
        orMapping = new CollectionORMapping(this);
    }
    else if(type == java.util.List.class || type == java.util.Vector.class)
    {
      persistenceType = 5;
      if(orMapping == null)
        orMapping = new CollectionORMapping(this);
    }
    else if(type == java.util.Map.class)
    {
      persistenceType = 5;
      if(orMapping == null)
        orMapping = new MapORMapping(this);
    }
    else if(getDependent() != null)
    {
      persistenceType = 2;
      properties = new TreeSet();

      for(Iterator i = getDependent().getContainerManagedFields().iterator(); i.hasNext(); )
      {
        String propertyName = ((ContainerManagedField)i.next()).getName();
        ContainerManagedField property = createPart(propertyName);
        PropertyDescriptor[] descriptors;

        try
        {
          descriptors = Introspector.getBeanInfo(type).getPropertyDescriptors();
        }
        catch(java.beans.IntrospectionException e)
        {
          throw new InstantiationException("Error introspecting " + type.getName() + ": " + e.getMessage());
        }

        for(int j = 0; j < descriptors.length; j++)
        {
          if(propertyName.equals(EntityBeanDescriptor.getPropertyName(descriptors[j].getName())))
            property.propertyDescriptor = descriptors[j];
        }

        if(property.propertyDescriptor == null)
          throw new InstantiationException("No accessors for field " + propertyName + " in dependent class " + type.getName());

        property.init(container, schema, type, property.propertyDescriptor.getPropertyType());
        properties.add(property);
      }
    }
    else if(isCompoundKeyClass(type))
    {
      persistenceType = 3;
      properties = new TreeSet();
      Field[] fields = type.getFields();

      for(int i = 0; i < fields.length; i++)
      {
        if(Modifier.isStatic(fields[i].getModifiers()))
          continue;

        ContainerManagedField property = createPart(fields[i].getName());
        property.fieldDescriptor = fields[i];
        property.init(container, schema, type, fields[i].getType());
        properties.add(property);
      }
    }
    else
      persistenceType = 1;

    checkName(schema);
  }

  /**
   * A class stored field by field: the primary key class of an entity of the package that has no
   * primkey-field.
   */
  private boolean isCompoundKeyClass(Class type)
  {
    EJBPackage jar = getPackage();

    for(Iterator i = jar == null ? Collections.EMPTY_LIST.iterator() : jar.getBeans().iterator(); i.hasNext(); )
    {
      Object bean = i.next();

      if(bean instanceof EntityBeanDescriptor && ((EntityBeanDescriptor)bean).getPrimaryKeyField() == null &&
         ((EntityBeanDescriptor)bean).isContainerManaged() && ((EntityBeanDescriptor)bean).getPrimaryKeyClass() == type &&
         !((EntityBeanDescriptor)bean).isAutomaticIdentity())
        return true;
    }

    return false;
  }

  /**
   * A part of this structure; its column is named by a nested mapping or after both names.
   */
  private ContainerManagedField createPart(String partName)
  {
    ContainerManagedField part = new ContainerManagedField(null, context, partName);
    part.parent = this;
    part.databaseName = subMappings != null && subMappings.get(partName) != null ? (String)subMappings.get(partName) : getDatabaseName() + "_" + partName;

    return part;
  }

  /**
   * Finds the entity a reference field points to, by its ejb-reference-home location or else by
   * its interface; true when there is one. Without one the reference is stored serialized.
   */
  public boolean initializeEJBReferenceHome(EJBContainer container)
    throws InstantiationException
  {
    EntityBeanDescriptor target = null;
    List beans = new ArrayList();
    EJBPackage jar = getPackage();

    if(jar != null)
      beans.addAll(jar.getBeans());

    for(Iterator i = container == null ? Collections.EMPTY_LIST.iterator() : new ArrayList(container.installedPackages).iterator(); i.hasNext(); )
    {
      EJBPackage other = ((EJBPackageDeployment)i.next()).getPackage();
      if(other != null && other != jar)
        beans.addAll(other.getBeans());
    }

    for(Iterator i = beans.iterator(); target == null && i.hasNext(); )
    {
      Object bean = i.next();

      if(!(bean instanceof EntityBeanDescriptor))
        continue;

      EntityBeanDescriptor entity = (EntityBeanDescriptor)bean;

      if(ejbReferenceHome != null ? ejbReferenceHome.equals(entity.getLocation()) : (type == entity.getLocal() || type == entity.getRemote()))
        target = entity;
    }

    if(target == null)
    {
      persistenceType = 1;
      ejbReferenceField = null;
      return false;
    }

    ejbReferenceHome = target.getLocation();
    ejbReferenceField = referenceTo(target.getPrimaryKey(), true);
    persistenceType = 4;

    return true;
  }

  /**
   * A field holding the key: in columns of its own (named after this field and the key's
   * columns) or in the key's own columns.
   */
  ContainerManagedField referenceTo(ContainerManagedField key, boolean ownColumns)
  {
    ContainerManagedField reference = new ContainerManagedField(null, context, key.name);
    reference.parent = this;
    reference.type = key.type;
    reference.persistenceType = key.persistenceType;
    reference.fieldDescriptor = key.fieldDescriptor;
    reference.propertyDescriptor = key.propertyDescriptor;
    reference.databaseName = columnFor(key, ownColumns);

    if(key.properties != null)
    {
      reference.properties = new TreeSet();

      for(Iterator i = key.properties.iterator(); i.hasNext(); )
      {
        ContainerManagedField property = (ContainerManagedField)i.next();
        ContainerManagedField part = referenceTo(property, ownColumns);
        part.parent = reference;
        reference.properties.add(part);
      }
    }

    return reference;
  }

  private String columnFor(ContainerManagedField key, boolean ownColumns)
  {
    if(!ownColumns)
      return key.getDatabaseName();

    String mapped = subMappings == null ? null : (String)subMappings.get(key.name);

    return mapped != null ? mapped : getDatabaseName() + "_" + key.getDatabaseName();
  }

  /**
   * Renames columns that are reserved words of the database.
   */
  public void checkName(DatabaseSchema schema)
  {
    if(schema == null)
      return;

    if(databaseName != null || persistenceType == 1)
    {
      String column = getDatabaseName();
      while(!schema.isValid(column))
        column = column + "_";
      databaseName = column;
    }

    for(Iterator i = getPropertyFields().iterator(); i.hasNext(); )
      ((ContainerManagedField)i.next()).checkName(schema);

    if(ejbReferenceField != null)
      ejbReferenceField.checkName(schema);
  }

  /**
   * The columns the field is stored in, in binding order.
   */
  List getColumnNames()
  {
    List columns = new ArrayList();

    if(type == javax.ejb.EntityContext.class)
      return columns;

    if(persistenceManager != null)
    {
      if(persistenceManager.getColumns() != null)
        columns.addAll(persistenceManager.getColumns().keySet());
      return columns;
    }

    switch(persistenceType)
    {
      case 1:
        columns.add(getDatabaseName());
        break;

      case 2:
      case 3:
        for(Iterator i = getPropertyFields().iterator(); i.hasNext(); )
          columns.addAll(((ContainerManagedField)i.next()).getColumnNames());
        break;

      case 4:
        if(ejbReferenceField != null)
          columns.addAll(ejbReferenceField.getColumnNames());
        break;

      default:
        break;
    }

    return columns;
  }

  public int getDatabaseFieldCount()
  {
    return getColumnNames().size();
  }

  /**
   * Appends the field's columns not yet listed in iteration: mode 0 names them ("a, b"), 1 gives
   * their parameters ("?, ?"), 2 their assignments ("a = ?, b = ?"), 3 their conditions
   * ("a = ? and b = ?"). qualify prefixes the table name.
   */
  public void appendFieldNames(StringBuffer buffer, TableIteration iteration, int mode, boolean qualify)
  {
    String prefix = qualify ? context.getTableName() + "." : "";

    for(Iterator i = getColumnNames().iterator(); i.hasNext(); )
    {
      String column = (String)i.next();
      int next = iteration.getNextPos(null, 0);

      if(iteration.getNextPos(column, 1) != next)
        continue;

      if(next > 1)
        buffer.append(mode == 3 ? " and " : ", ");

      if(mode == 1)
        buffer.append("?");
      else
        buffer.append(prefix).append(column).append(mode >= 2 ? " = ?" : "");
    }
  }

  /**
   * Appends the comparison of this field with another (column by column) or, when other is null,
   * with parameters. The column comparisons are joined by "and" or, when and is false, by "or".
   */
  public void appendComparation(StringBuffer buffer, ContainerManagedField other, boolean qualify, String operator, String otherTable, boolean and)
    throws CompilationException
  {
    List mine = getColumnNames();
    List theirs = other == null ? null : other.getColumnNames();

    if(theirs != null && theirs.size() != mine.size())
      throw new CompilationException("Cannot compare " + name + " with " + other.name + ", they have a different number of columns");

    String prefix = qualify ? context.getTableName() + "." : "";
    String otherPrefix = other == null || !qualify ? "" : (otherTable != null ? otherTable : other.context.getTableName()) + ".";

    if(mine.size() > 1)
      buffer.append("(");

    for(int i = 0; i < mine.size(); i++)
    {
      if(i > 0)
        buffer.append(and ? " and " : " or ");
      buffer.append(prefix + mine.get(i) + " " + operator + " " + (other == null ? "?" : otherPrefix + theirs.get(i)));
    }

    if(mine.size() > 1)
      buffer.append(")");
  }

  EJBPackage getPackage()
  {
    if(context instanceof BeanDescriptor)
      return ((BeanDescriptor)context).getPackage();
    if(context instanceof Dependent)
      return ((Dependent)context).getPackage();
    return null;
  }

  void parseOrionXML(Node node)
  {
    if(XMLUtils.getNodeAttribute(node, "persistence-name") != null)
      databaseName = XMLUtils.getNodeAttribute(node, "persistence-name");
    if(XMLUtils.getNodeAttribute(node, "ejb-reference-home") != null)
      ejbReferenceHome = XMLUtils.getNodeAttribute(node, "ejb-reference-home");
    if(XMLUtils.getNodeAttribute(node, "persistence-manager") != null)
      persistenceManagerClass = XMLUtils.getNodeAttribute(node, "persistence-manager");
    if(XMLUtils.getNodeAttribute(node, "table") != null)
      tableName = XMLUtils.getNodeAttribute(node, "table");

    for(Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
    {
      if(child.getNodeName().equals("cmp-field-mapping") && XMLUtils.getNodeAttribute(child, "name") != null)
      {
        if(subMappings == null)
          subMappings = new HashMap();
        subMappings.put(XMLUtils.getNodeAttribute(child, "name"), XMLUtils.getNodeAttribute(child, "persistence-name"));
      }
    }
  }

  /**
   * Writes the mapping as it was worked out: columns, reference home, persistence manager and
   * O/R table.
   */
  void writeOrionXML(PrintWriter out, String indention)
  {
    out.print(indention + "<cmp-field-mapping name=\"" + XMLUtils.encode(name) + "\"");
    if(persistenceType == 1 || databaseName != null)
      out.print(" persistence-name=\"" + XMLUtils.encode(getDatabaseName()) + "\"");
    if(ejbReferenceHome != null)
      out.print(" ejb-reference-home=\"" + XMLUtils.encode(ejbReferenceHome) + "\"");
    if(persistenceManagerClass != null)
      out.print(" persistence-manager=\"" + XMLUtils.encode(persistenceManagerClass) + "\"");
    if(orMapping != null && tableName != null)
      out.print(" table=\"" + XMLUtils.encode(tableName) + "\"");

    Set parts = persistenceType == 2 || persistenceType == 3 ? getPropertyFields() : Collections.EMPTY_SET;

    if(persistenceType == 4 && ejbReferenceField != null)
      parts = ejbReferenceField.properties != null ? ejbReferenceField.properties : Collections.singleton(ejbReferenceField);

    if(parts.isEmpty())
    {
      out.println(" />");
      return;
    }

    out.println(">");
    for(Iterator i = parts.iterator(); i.hasNext(); )
    {
      ContainerManagedField part = (ContainerManagedField)i.next();
      out.println(indention + "\t<cmp-field-mapping name=\"" + XMLUtils.encode(part.name) + "\" persistence-name=\"" + XMLUtils.encode(part.getDatabaseName()) + "\" />");
    }
    out.println(indention + "</cmp-field-mapping>");
  }

  public int compareTo(Object other)
  {
    return name.compareTo(((ContainerManagedField)other).name);
  }

  public String toString()
  {
    return context == null ? name : context.getTableName() + "." + name;
  }
}
