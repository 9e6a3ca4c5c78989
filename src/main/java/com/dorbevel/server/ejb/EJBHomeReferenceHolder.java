package com.dorbevel.server.ejb;

import java.io.Serializable;

/**
 * Stands for a remote home in a stream: its location.
 */
public class EJBHomeReferenceHolder
  implements Serializable
{
  public String homePath;
}
