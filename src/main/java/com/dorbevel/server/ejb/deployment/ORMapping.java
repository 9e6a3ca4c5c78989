package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ejb.compilation.ORCompilation;
import com.dorbevel.server.ejb.database.TableNameContainer;

/**
 * How a collection-valued field is stored: rows of (owner key, value) in a table of its own.
 * A relation's two collections of a many-to-many share one join table, which the first role
 * creates (the other is the slave). The collection of a one-to-many whose other side has a
 * cmr-field is stored in that side's foreign key columns instead (a bidirectional one-to-many
 * slave), so its "table" is the table of the other bean.
 */
public abstract class ORMapping
  implements TableNameContainer
{
  /**
   * The class generated for the field's values, set while the bean is compiled.
   */
  public ORCompilation compilation;
  /**
   * The role at the other end of the relation, or null for a collection of plain values.
   */
  public EJBRelation.Role peer;

  protected ContainerManagedField orField;
  private String tableName;
  private ContainerManagedField primaryKey;
  private ContainerManagedField valueField;

  protected ORMapping(ContainerManagedField orField)
  {
    this.orField = orField;
    this.peer = orField.getPeer();
  }

  public ContainerManagedField getORField()
  {
    return orField;
  }

  public boolean isManyToMany()
  {
    return peer != null && peer.isMany() && orField.getEJBRelationshipRole().isMany();
  }

  public boolean isManyToManySlave()
  {
    if(!isManyToMany())
      return false;
    if(orField.isSynthetic())
      return true;
    if(peer.getRelation() != null && peer.getRelation().isSynthetic())
      return false;

    return !orField.getEJBRelationshipRole().isFirst();
  }

  public boolean isOneToManyBiSlave()
  {
    return peer != null && peer.isMany() && !orField.getEJBRelationshipRole().isMany() && peer.getRelation() != null && !peer.getRelation().isSynthetic();
  }

  /**
   * True when the values can not change in place: entity references, strings, numbers.
   */
  public boolean isValueImmutable()
  {
    Class type = getValueField().getType();

    return type.isPrimitive() || type == String.class || type == Boolean.class || type == Character.class || Number.class.isAssignableFrom(type) ||
           javax.ejb.EJBObject.class.isAssignableFrom(type) || javax.ejb.EJBLocalObject.class.isAssignableFrom(type);
  }

  /**
   * The name of the generated collection class.
   */
  public String getWrapperName()
  {
    return compilation == null ? null : compilation.getName();
  }

  public String getTableName()
  {
    if(isManyToManySlave())
      return master().getTableName();
    if(tableName != null)
      return tableName;
    if(orField.tableName != null)
      return orField.tableName;
    if(isOneToManyBiSlave())
      return ((EntityBeanDescriptor)peer.getRoleSource().getResolved()).getTableName();

    return orField.getContext().getTableName() + "_" + orField.getName();
  }

  public void setTableName(String name)
  {
    if(isManyToManySlave())
    {
      master().setTableName(name);
      return;
    }

    tableName = name;
    if(!isOneToManyBiSlave())
      orField.tableName = name;
  }

  private ORMapping master()
  {
    try
    {
      return getPeerORMapping(orField, peer);
    }
    catch(InstantiationException e)
    {
      throw new IllegalStateException(e.getMessage());
    }
  }

  /**
   * The key of the owning bean in the rows.
   */
  public ContainerManagedField getPrimaryKey()
  {
    if(primaryKey == null)
      build();
    return primaryKey;
  }

  /**
   * The key the rows of one collection are selected by.
   */
  public ContainerManagedField getKeyField()
  {
    return getPrimaryKey();
  }

  public ContainerManagedField getValueField()
  {
    if(valueField == null)
      build();
    return valueField;
  }

  private void build()
  {
    if(!(orField.getContext() instanceof EntityBeanDescriptor))
      throw new IllegalStateException("Collection field " + orField + " is not a field of an entity bean");

    EntityBeanDescriptor owner = (EntityBeanDescriptor)orField.getContext();

    try
    {
      if(isOneToManyBiSlave())
      {
        EntityBeanDescriptor peerBean = (EntityBeanDescriptor)peer.getRoleSource().getResolved();

        peerBean.getContainerManagedFields();
        ContainerManagedField peerField = peer.getRelation().getResolved();
        if(peerField.getEJBReferenceField() == null)
          throw new IllegalStateException("cmr-field " + peerField + " does not refer to an entity bean");

        primaryKey = peerField.getEJBReferenceField();
        valueField = new ContainerManagedField(null, peerBean, "value");
        valueField.init(owner.getPackage().getContainer(), owner.schema, null, peerBean.getLocal() != null ? peerBean.getLocal() : peerBean.getRemote());
        valueField.useKeyColumns();
        return;
      }

      ContainerManagedField holder = new ContainerManagedField(null, owner, "key");
      holder.setDatabaseName(peer == null ? owner.getTableName() : getPrefix(peer.getPeer()));
      primaryKey = holder.referenceTo(owner.getPrimaryKey(), true);
      primaryKey.rename("key");
      primaryKey.checkName(owner.schema);

      valueField = new ContainerManagedField(null, owner, "value");
      if(peer != null)
      {
        EntityBeanDescriptor peerBean = (EntityBeanDescriptor)peer.getRoleSource().getResolved();
        valueField.setDatabaseName(getPrefix(peer));
        valueField.init(owner.getPackage().getContainer(), owner.schema, null, peerBean.getLocal() != null ? peerBean.getLocal() : peerBean.getRemote());
      }
      else
        valueField.init(owner.getPackage().getContainer(), owner.schema, null, Object.class);
    }
    catch(InstantiationException e)
    {
      throw new IllegalStateException("Error mapping field " + orField + ": " + e.getMessage());
    }
  }

  /**
   * The column prefix of the bean playing a role: the role's name, or its bean's name with "2"
   * added for the second role of a relation of a bean with itself.
   */
  private static String getPrefix(EJBRelation.Role role)
  {
    String name = role.getName();

    if(!role.isFirst() && role.getPeer().getName().equals(name))
      name = name + "2";

    return name.replaceAll("[^A-Za-z0-9_]", "_");
  }

  /**
   * The mapping of the collection at the other end of a many-to-many relation.
   */
  public static ORMapping getPeerORMapping(ContainerManagedField orField, EJBRelation.Role peer)
    throws InstantiationException
  {
    if(peer == null || peer.getRelation() == null || peer.getRelation().getResolved() == null || peer.getRelation().getResolved().getORMapping() == null)
      throw new InstantiationException("The relation of field " + orField + " has no collection at its other end");

    return peer.getRelation().getResolved().getORMapping();
  }
}
