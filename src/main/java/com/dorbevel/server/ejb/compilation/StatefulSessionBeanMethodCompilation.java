package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

/**
 * Generates the wrapper of one business method of a stateful session bean. The call holds the
 * session (startCall) and registers it with the transaction; a removed session refuses calls,
 * and a system exception discards the session.
 */
public class StatefulSessionBeanMethodCompilation extends BeanMethodCompilation
{
  protected StatefulSessionBeanCompilation compilation;

  public StatefulSessionBeanMethodCompilation(StatefulSessionBeanCompilation compilation, Method method, boolean local)
    throws CompilationException
  {
    super(compilation, compilation.getDescriptor(), method, false, false, method.getName(), local);
    this.compilation = compilation;
    this.synced = false;
  }

  public void compile()
    throws CompilationException
  {
    addMethodWrapperStart();
    source.append("if(invalidated)\n\tthrow new " + (isLocal() ? "javax.ejb.NoSuchObjectLocalException" : "java.rmi.NoSuchObjectException") + "(\"Session of " + compilation.descriptor.getName() + " was removed or timed out\");\n");
    source.append("this.lastAccessedTime = System.currentTimeMillis();\n");
    addTransactionWrapperStart(true);
    addEJBInvocation();
    addTransactionWrapperEnd(true);
    addMethodWrapperEnd();
  }

  public boolean containerManagedTransactions()
  {
    // transaction type 1 is bean-managed
    return compilation.descriptor.getTransactionType() != 1;
  }

  public String getIsUserTransactionExpression()
  {
    return containerManagedTransactions() ? super.getIsUserTransactionExpression() : "true";
  }

  public String getMethodErrorActionSource()
  {
    return "invalidate();\n";
  }
}
