package com.dorbevel.server.rmi;

import java.io.Serializable;

/**
 * What travels in place of a remote object: the sender's type number (negative when the type is
 * new on the connection, with interfaceNames then given), the object's id and checksum.
 */
public class ObjectInfo
  implements Serializable
{
  public int type;
  public long id;
  public long checksum;
  public String[] interfaceNames;
}
