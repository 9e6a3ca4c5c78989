package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;

import java.lang.reflect.Method;

/**
 * Generates the wrapper of one business method of an entity bean. Before the bean is called the
 * wrapper makes sure it serves the entity: a passivated wrapper is activated again, a wrapper
 * that found another one registered for its key (locking mode 4) hands the call to it, and the
 * state is loaded when the wrapper is lazy, when it joins a transaction, and on every call outside
 * one unless the bean has exclusive write access.
 */
public class EntityBeanMethodCompilation extends BeanMethodCompilation
{
  protected EntityBeanCompilation compilation;
  private boolean saveAfterInvocation;

  public EntityBeanMethodCompilation(EntityBeanCompilation compilation, Method method, String beanMethod, boolean local)
    throws CompilationException
  {
    super(compilation, compilation.descriptor, method, false, true, beanMethod, local);

    this.compilation = compilation;
    this.synced = false;
  }

  private EntityBeanDescriptor getEntityDescriptor()
  {
    return compilation.descriptor;
  }

  private boolean isOldMode()
  {
    return getEntityDescriptor().getLockingMode() == 4;
  }

  /**
   * After the security checks: activates the wrapper when its bean is gone, and in locking mode 4
   * passes the call on to the wrapper registered for the key.
   */
  public void addMethodWrapperStart()
  {
    super.addMethodWrapperStart();

    if(isOldMode())
    {
      source.append("if(this.trail != null || this.object == null)\n{\nreActivate();\n");
      source.append("if(this.trail != null)\n{\n");
      if(method.getReturnType() != void.class)
        source.append("return ");
      source.append("((" + compilation.getName() + ")this.__getCoreInstance())." + getMethodName() + "(");
      for(int i = 0; i < args.length; i++)
        source.append(i > 0 ? ", argument" + i : "argument" + i);
      source.append(");\n");
      if(method.getReturnType() == void.class)
        source.append("return;\n");
      source.append("}\n}\n");
    }
    else
      source.append("if(this.object == null) reActivateNew" + (local ? "Local" : "") + "();\n");
  }

  /**
   * Outside a transaction the state is loaded here; inside one when the wrapper registers with it
   * (getRegisterTransactionSource).
   */
  protected void addStartTransactionMiddle()
  {
    String condition = getLoadCondition(false);

    source.append("if(thread.transaction == null" + (condition.equals("true") ? "" : " && (" + condition + ")") + ")\n{\n");
    appendLoad("null");
    source.append("}\n");
  }

  /**
   * A bean whose state is kept across transactions (exclusive write access) drops its O/R
   * collections when it joins a transaction: they belong to the one they were made in, and the
   * persistence manager's getters make new ones.
   */
  public String getRegisterTransactionSource()
  {
    String condition = getLoadCondition(true);
    StringBuffer load = new StringBuffer();

    if(!condition.equals("true"))
    {
      if(compilation.cmp2_0 && compilation.containerManagedFields != null)
      {
        for(int i = 0; i < compilation.containerManagedFields.length; i++)
        {
          if(compilation.containerManagedFields[i].getORMapping() != null)
            load.append("if(this.object != null) this.object." + compilation.containerManagedFields[i].getName() + " = null;\n");
        }
      }

      load.append("if(" + condition + ")\n");
    }

    load.append("{\n" + getLoadSource("thread.transaction") + "}\n");

    return load.toString();
  }

  /**
   * Whether the state must be read: always when the bean shares its table with others, when it
   * locks rows (the select for update), or in a new transaction for a non-exclusive bean.
   */
  private String getLoadCondition(boolean inTransaction)
  {
    EntityBeanDescriptor descriptor = getEntityDescriptor();

    if(!descriptor.hasExclusiveWriteAccess() || (inTransaction && descriptor.getLockingMode() == 1))
      return "true";

    return "this.isLazy()" + (descriptor.getValidityTimeout() > 0 ? " || this.validityCheck < getCurrentTime()" : "");
  }

  protected void appendLoad(String transaction)
  {
    source.append(getLoadSource(transaction));
  }

  /**
   * loadState, with its checked exceptions turned into what the method may throw; a missing
   * entity stays NoSuchObjectException (remote) or NoSuchEntityException (local).
   */
  private String getLoadSource(String transaction)
  {
    return "try\n{\n" +
      "loadState(" + transaction + ");\n" +
      "}\n" +
      "catch(RuntimeException __loadException)\n{\nthrow __loadException;\n}\n" +
      (local ? "" : "catch(java.rmi.RemoteException __loadException)\n{\nthrow __loadException;\n}\n") +
      "catch(Exception __loadException)\n{\nthrow new javax.ejb.EJBException(\"Error loading state: \" + __loadException, __loadException);\n}\n";
  }

  /**
   * Used by remove before ejbRemove, also when it is reached through a cascade: the bean must be
   * active and its state loaded.
   */
  public void addCreateStateKeepers()
  {
    if(isOldMode())
      source.append("if(this.object == null) reActivate();\n");
    else
      source.append("if(this.object == null) reActivateNew" + (local ? "Local" : "") + "();\n");

    source.append("if(this.object != null && this.isLazy())\n{\n");
    appendLoad("thread.transaction");
    source.append("}\n");
  }

  public void addEJBInvocation(String responseVariable, boolean canHaveSaveState)
    throws CompilationException
  {
    saveAfterInvocation = canHaveSaveState && getEntityDescriptor().getDelayUpdatesUntilCommit();
    super.addEJBInvocation(responseVariable, canHaveSaveState);
  }

  /**
   * Changes made outside a transaction have no commit to wait for, so they are stored at once.
   */
  protected void appendPostEJBInvocation()
  {
    if(!saveAfterInvocation)
      return;

    if(local)
      source.append("if(thread.transaction == null)" + ClassCompilation.convertRemoteException("saveState(null)"));
    else
      source.append("if(thread.transaction == null) saveState(null);\n");
  }
}
