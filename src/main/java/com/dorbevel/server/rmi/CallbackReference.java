package com.dorbevel.server.rmi;

import java.io.Serializable;

/**
 * Sent in place of a proxy that goes back over its own connection: the id of the original object
 * on the receiving side.
 */
public class CallbackReference
  implements Serializable
{
  public long id;
}
