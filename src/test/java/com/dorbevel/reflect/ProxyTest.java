/*
 * Builds a proxy class for Calculator with this package's own Proxy and InvocationHandler, not
 * those of java.lang.reflect, and checks that every call, toString included, reaches the handler
 * with boxed arguments, and that a declared checked exception reaches the caller unwrapped.
 */
package com.dorbevel.reflect;

import static org.junit.Assert.*;

import java.io.IOException;
import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Generated proxies, as RMIConnection creates them for remote objects.
 */
public class ProxyTest
{
  public interface Calculator
  {
    int add(int a, long b);

    void fail() throws IOException;
  }

  @Test
  public void dispatchesCallsToItsHandler() throws Exception
  {
    InvocationHandler handler = new InvocationHandler()
    {
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
      {
        // add(2, 3L) arrives as an Integer 2 and a Long 3, so each primitive is boxed by its own
        // type; the sum 5 goes back boxed as an Integer.
        if (method.getName().equals("add"))
          return Integer.valueOf(((Integer) args[0]).intValue() + (int) ((Long) args[1]).longValue());
        if (method.getName().equals("fail"))
          throw new IOException("failed");
        return method.getName();
      }
    };
    Class type = Proxy.getProxyClass(getClass().getClassLoader(), new Class[] {Calculator.class});
    // Asking again with the same loader and interfaces must give the identical class, not a second
    // one.
    assertSame(type, Proxy.getProxyClass(getClass().getClassLoader(), new Class[] {Calculator.class}));
    assertTrue(type.getName().indexOf("__Proxy") >= 0);

    Calculator calculator = (Calculator) type.getConstructor(InvocationHandler.class).newInstance(handler);
    assertEquals(5, calculator.add(2, 3L));
    assertEquals("toString", calculator.toString());
    assertSame(handler, ((Proxy) calculator).getInvocationHandler());
    try
    {
      calculator.fail();
      fail("no exception");
    }
    catch (IOException e)
    {
      assertEquals("failed", e.getMessage());
    }
  }
}
