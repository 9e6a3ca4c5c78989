package com.dorbevel.server.ejb;

import java.io.Serializable;

/**
 * Names a stateful session object: its home's location (bindingPath), its path and its id.
 */
public class StatefulSessionObjectInfo
  implements Serializable
{
  public String bindingPath;
  public String path;
  public long id;
}
