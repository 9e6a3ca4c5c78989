package com.dorbevel.server.ejb.deployment;

/**
 * The mapping of a Collection, Set or List field (or of a cmr-field of such a type).
 */
public class CollectionORMapping
  extends ORMapping
{
  public CollectionORMapping(ContainerManagedField orField)
  {
    super(orField);
  }
}
