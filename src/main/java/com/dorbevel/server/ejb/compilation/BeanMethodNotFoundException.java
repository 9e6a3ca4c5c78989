package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

/**
 * The bean class lacks the implementation of a method of the bean's interfaces.
 */
public class BeanMethodNotFoundException
  extends CompilationException
{
  private Method method;

  public BeanMethodNotFoundException(String message, Method method)
  {
    super(message);
    this.method = method;
  }

  /**
   * The interface method without implementation.
   */
  public Method getMethod()
  {
    return method;
  }
}
