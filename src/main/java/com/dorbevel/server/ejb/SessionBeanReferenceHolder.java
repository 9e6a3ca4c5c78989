package com.dorbevel.server.ejb;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Stands for a stateful session object in a stream: its home's location and its id, and the JNDI
 * environment of a session reached through a remote context.
 */
public class SessionBeanReferenceHolder
  implements Serializable
{
  public long id;
  public long checksum;
  public String path;
  public Hashtable remoteEnvironment;
}
