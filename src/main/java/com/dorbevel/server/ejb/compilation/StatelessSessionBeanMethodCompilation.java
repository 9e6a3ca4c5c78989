/*
 * Generates one business method body of the stateless session wrapper. The constructor picks home
 * and wrapper expression strings for the local or remote view. compile() brackets the bean call in
 * fixed order: method wrapper start, context declaration, transaction start, fetch of a pooled
 * context and its bean for non-stateful descriptors, the invocation, transaction end, context
 * release and method wrapper end. The remaining methods are hooks that supply the error action,
 * success source and user-transaction expression.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

public class StatelessSessionBeanMethodCompilation extends BeanMethodCompilation
{
  protected StatelessSessionBeanCompilation compilation;
  protected String homeField;
  protected String quickHome;
  protected String wrapperField;
  protected String quickWrapper;

  public StatelessSessionBeanMethodCompilation(StatelessSessionBeanCompilation compilation, Method method, boolean local)
    throws CompilationException
  {
    super(compilation, compilation.getDescriptor(), method, false, false,
      method.getName(), local);
    this.compilation = compilation;
    // Marks this method as not synchronized.
    this.synced = false;

    if (local)
    {//local
      // quickHome is the casted home expression written into the generated release and log calls.
      this.quickHome = "((StatelessSessionEJBHome)context.localHome)";
      this.homeField = "context.localHome";
      this.quickWrapper = "((StatelessSessionEJBObject)context.localWrapper";
      this.wrapperField = "context.localWrapper";
    }
    else
    {//remote
      this.quickHome = "((StatelessSessionEJBHome)context.remoteHome)";
      this.homeField = "context.remoteHome";
      this.quickWrapper = "((StatelessSessionEJBObject)context.remoteWrapper";
      this.wrapperField = "context.remoteWrapper";
    }
  }

  public void compile()
    throws CompilationException
  {
    addMethodWrapperStart();

    source.append("StatelessSessionContext context = null;\n");

    // append method begin transaction source
    addTransactionWrapperStart(false);

    if (!compilation.descriptor.isStateful())
    {
      // For example, local true emits "context =
      // ((StatelessSessionEJBHome)home).getLocalContextInstance();", remote emits
      // getContextInstance().
      source.append("context = ((StatelessSessionEJBHome)home).get"+(local?"Local":"")+"ContextInstance();\n");
      source.append("this.object = (" + compilation.descriptor.getEJBClassName() + ")context.object;\n");
    }

    // append actual invokation source code
    addEJBInvocation();

    // append method end transaction source
    addTransactionWrapperEnd(compilation.descriptor.isStateful());

    if (!compilation.descriptor.isStateful())
    {
      // The null guard skips the release when no context was obtained.
      source.append("if(context != null)" + quickHome + ".releaseContextInstance(context);\n");
    }

    addMethodWrapperEnd();
  }

  public boolean containerManagedTransactions()
  {
    // transaction type 1 is bean-managed
    return (compilation.descriptor.getTransactionType() != 1);
  }

  public String getSucceededExecutionEndSource()
  {
    return "";
  }

  /**
   * Generated error handling removes the bean, logs any Throwable from ejbRemove, and in finally
   * nulls context.object so the context no longer holds that bean.
   */
  public String getMethodErrorActionSource()
  {
    String source = "";

    source +=
      "try\n{\n" +
      "context.object.ejbRemove();\n" +
      "}\ncatch(Throwable t)\n{\n" +
      quickHome + ".log(\"Error in ejbRemove\", t);\n" +
      "}\n" +
      "finally\n" +
      "{\n" +
      "context.object = null;\n" +
      "}\n";

    return source;
  }

  /**
   * For bean-managed transactions the expression is the constant "true".
   */
  public String getIsUserTransactionExpression()
  {
    if (containerManagedTransactions())
      return super.getIsUserTransactionExpression();
    else
      return "true";
  }
}
