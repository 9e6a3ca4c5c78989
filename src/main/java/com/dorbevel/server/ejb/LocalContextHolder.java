package com.dorbevel.server.ejb;

import java.io.Serializable;

/**
 * Stands for the bean's java:comp/env context in a stream.
 */
public class LocalContextHolder
  implements Serializable
{
  public static final LocalContextHolder INSTANCE = new LocalContextHolder();
}
