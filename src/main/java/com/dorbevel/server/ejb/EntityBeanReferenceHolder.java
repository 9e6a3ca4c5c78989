package com.dorbevel.server.ejb;

import java.io.Serializable;

/**
 * Stands for an entity reference in a serialized stream: the home's binding path and the key
 * (see EJBOutputStream and EJBInputStream).
 */
public class EntityBeanReferenceHolder implements Serializable
{
  public String homePath;
  public Object primaryKey;
}
