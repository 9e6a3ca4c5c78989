package com.dorbevel.server.rmi;

/**
 * An ObjectInfo for the object of a lookup or bind, with the name it is bound under.
 */
public class NamedObjectInfo
  extends ObjectInfo
{
  public String contextName;
}
