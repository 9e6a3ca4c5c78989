package com.dorbevel.server.ejb;

import com.dorbevel.reflect.InvocationHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.naming.Context;

/**
 * Handles the calls on a proxy of a stateful session object reached through a remote context:
 * they go to the object; the context tells where it came from.
 */
public class StatefulSessionRemoteInvocationHandler
  implements InvocationHandler
{
  public Context context;
  private Object target;

  public StatefulSessionRemoteInvocationHandler(Context context, Object target)
  {
    this.context = context;
    this.target = target;
  }

  public Object invoke(Object proxy, Method method, Object[] args)
    throws Throwable
  {
    try
    {
      return method.invoke(target, args);
    }
    catch (InvocationTargetException e)
    {
      throw e.getTargetException();
    }
  }
}
