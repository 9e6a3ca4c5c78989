package com.dorbevel.server.ejb.deployment;

import java.beans.IntrospectionException;
import java.lang.reflect.Method;
import java.util.Set;

/**
 * Something with container-managed fields stored in a table under a primary key: an entity bean
 * or a dependent object.
 */
public interface PrimaryKeyContext
{
  public ContainerManagedField getPrimaryKey();

  /**
   * The fields besides the primary key, in declaration order.
   */
  public Set getContainerManagedFields();

  public ContainerManagedField getContainerManagedField(String name, PrimaryKeyContext context);

  public String getTableName();

  /**
   * True for an accessor of one of the fields.
   */
  public boolean isPropertyMethod(Method method)
    throws IntrospectionException;
}
