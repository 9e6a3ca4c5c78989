package com.dorbevel.reflect;

import java.lang.reflect.Method;

/**
 * Receives the calls made on a Proxy.
 */
public interface InvocationHandler
{
  /**
   * Handles a call of method on proxy; args is null for a method without parameters, primitive
   * values come boxed.
   */
  public Object invoke(Object proxy, Method method, Object[] args) throws Throwable;
}
