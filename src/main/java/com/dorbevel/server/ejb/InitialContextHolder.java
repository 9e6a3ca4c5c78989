package com.dorbevel.server.ejb;

import java.io.Serializable;

import javax.naming.InitialContext;

/**
 * Stands for an InitialContext in a stream; it is read back as the one shared initialContext.
 */
public class InitialContextHolder
  implements Serializable
{
  public static final InitialContextHolder INSTANCE = new InitialContextHolder();
  public static InitialContext initialContext;
}
