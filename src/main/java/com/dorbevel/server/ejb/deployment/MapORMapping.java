package com.dorbevel.server.ejb.deployment;

import com.dorbevel.server.ejb.EJBContainer;

/**
 * The mapping of a java.util.Map field: rows of (owner key, map key, value), the map key in a
 * column named "mapkey".
 */
public class MapORMapping
  extends ORMapping
{
  private ContainerManagedField mapKeyField;

  public MapORMapping(ContainerManagedField orField)
  {
    super(orField);
  }

  public ContainerManagedField getMapKeyField()
  {
    if(mapKeyField == null)
    {
      EntityBeanDescriptor owner = (EntityBeanDescriptor)orField.getContext();
      EJBContainer container = owner.getPackage().getContainer();
      ContainerManagedField field = new ContainerManagedField(null, owner, "mapkey");

      try
      {
        field.init(container, owner.schema, null, Object.class);
      }
      catch(InstantiationException e)
      {
        throw new IllegalStateException(e.getMessage());
      }

      mapKeyField = field;
    }

    return mapKeyField;
  }
}
