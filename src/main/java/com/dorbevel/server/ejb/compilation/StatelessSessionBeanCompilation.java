/*
 * Generates the Java source of a stateless session bean's EJB object wrapper, a class that extends
 * the Local or Remote StatelessSessionEJBObject base and implements the bean's local or remote
 * interface. compile() first builds one method compilation per interface method through
 * compileMethod, then writes imports, the class header, a constructor, an optional remote-wrapper
 * accessor and the method bodies, and registers itself in the shared compilation's class list. It
 * then compiles the home, checks the bean class's modifiers and compiles any remote wrappers.
 * Static Class fields cache javax.ejb interfaces across all instances, and the append methods emit
 * container callbacks that call SessionSynchronization hooks only when the bean class implements
 * that interface.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.ExposableBeanDescriptor;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class StatelessSessionBeanCompilation extends BeanCompilation
{
  /**
   * Built in the constructor from this compilation and compiled at the end of compile().
   */
  public StatelessSessionHomeCompilation            home;
  public SessionBeanDescriptor                      descriptor;
  /**
   * Optional; when set, compile() emits a lazily created field and accessor for it, and
   * cleanSource() resets its source too.
   */
  public RemoteLocalStatelessSessionWrapperCompilation remoteWrapper;
  /**
   * Compiled in the same step as remoteWrapper, after the bean's own class is added.
   */
  public RemoteLocalStatelessSessionHomeWrapperCompilation     remoteHomeWrapper;

  // lazily loaded EJB interface classes
  static Class ejbLocalObjectClass;
  /**
   * Null until compileMethod first needs it, then shared by every instance.
   */
  static Class ejbObjectClass;
  /**
   * Filled by whichever SessionSynchronization callback emitter runs first.
   */
  static Class sessionSynchronizationClass;

  /**
   * The local flag picks the implemented interface: descriptor.getLocal() when true,
   * descriptor.getRemote() otherwise.
   */
  public StatelessSessionBeanCompilation(Compilation compilation, SessionBeanDescriptor descriptor, boolean local)
    throws CompilationException
  {
    super(compilation, "StatelessSessionBeanWrapper", (local ? descriptor.getLocal() : descriptor.getRemote()), local);
    this.descriptor = descriptor;

    // Must follow the descriptor assignment, because the home constructor reads
    // beanCompilation.descriptor and local to pick its interface and record its wrapper name.
    this.home = new StatelessSessionHomeCompilation(this);
  }

  public ExposableBeanDescriptor getDescriptor()
  {
    return descriptor;
  }

  /**
   * Resets this class's source and any remote wrappers' sources, but not the home's.
   */
  public void cleanSource()
  {
    resetSource();
    if (remoteWrapper != null)
      remoteWrapper.cleanSource();
    if (remoteHomeWrapper != null)
      remoteHomeWrapper.cleanSource();
  }

  public void compile()
    throws CompilationException
  {
    // Method compilations must exist before appendMethods() writes them into the class body.
    compileMethods();

    // Runs before the fixed import lines and the class header, so anything it appends comes ahead
    // of them.
    addDmsImports();

    if (remoteWrapper != null)
      remoteWrapper.compileMethods();

    source.append("import javax.ejb.*;\nimport java.rmi.NoSuchObjectException;\nimport com.dorbevel.server.ejb.*;\nimport com.dorbevel.server.*;\nimport javax.transaction.*;\n\n");
    // For example, with local true and interface com.x.Foo this emits "public class <className>
    // extends com.dorbevel.server.ejb.LocalStatelessSessionEJBObject implements com.x.Foo".
    source.append("public class " + className + " extends com.dorbevel.server.ejb." + (local ? "Local" : "Remote") + "StatelessSessionEJBObject implements " + interfaceClass.getName() + "\n{\n");

    ClassCompilation.addStaticInit(source);
    // Generated field that holds the bean instance; method bodies set it from the pooled context,
    // and passivate() clears it.
    source.append(descriptor.getEJBClassName() + " object;\n\n");
    // The generated class computes its serialVersionUID at load time from its class name.
    source.append("static final long serialVersionUID = ApplicationServer.computeSerialVersionUID(\"" + className + "\");\n");
    source.append("public " + className + "(StatelessSessionEJBHome home)\n");
    source.append("{\n");
    source.append("super(home);\n");
    source.append("beanName = \"" + descriptor.getName() + "\";\n");
    // The generated constructor registers each new wrapper with the POA after setting beanName.
    source.append("registerWithPOA();\n");
    source.append("}\n\n");

    if (remoteWrapper != null)
    {
      // Generated accessor creates the remote wrapper on its first call, then returns the cached
      // instance.
      source.append(remoteWrapper.getName() + " __remoteWrapper;\n");
      source.append("\n");
      source.append(remoteWrapper.getName() + " __getRemoteObject()\n");
      source.append("{\n");
      source.append("if(this.__remoteWrapper == null)\n");
      source.append("\tthis.__remoteWrapper = new " + remoteWrapper.getName() + "(this);\n");
      source.append("\n");
      source.append("return __remoteWrapper;\n");
      source.append("}\n");
      source.append("\n");
    }

    appendMethods();

    source.append("}\n");

    // Registered only after the class text is complete and before the home, so the home follows it
    // in the class list.
    this.compilation.classes.add(this);

    home.compile();


    // These checks run after both sources are generated, so an abstract, final or non-public bean
    // class still fails the whole compile with a CompilationException.
    if (Modifier.isAbstract(descriptor.getEJBClass().getModifiers())) {
      throw new CompilationException("Bean class " + descriptor.getEJBClassName() + " must not be declared abstract");    
    }
    if (Modifier.isFinal(descriptor.getEJBClass().getModifiers())) {
      throw new CompilationException("Bean class " + descriptor.getEJBClassName() + " must not be declared final");
    }
    if (!Modifier.isPublic(descriptor.getEJBClass().getModifiers())){
      throw new CompilationException("Bean class " + descriptor.getEJBClassName() + " must be declared public");
    }

    if (remoteWrapper != null)
    {
      remoteWrapper.compile();
      remoteHomeWrapper.compile();
    }
  }


  /**
   * Delegates using the local flag fixed at construction.
   */
  public MethodCompilation compileMethod(final Method method)
    throws CompilationException
  {
    return compileMethod(method, local);
  }

  /**
   * Returns null when the method is declared directly on EJBLocalObject (local) or EJBObject
   * (remote), so no wrapper method is generated for it; the test is exact class identity, so
   * methods declared in sub-interfaces are still compiled.
   */
  public MethodCompilation compileMethod(final Method method, boolean local)
    throws CompilationException
  {
    Class c = method.getDeclaringClass();

    // Shadows the static cache of the same name; the matching static field is filled on first use.
    Class ejbObjectClass;
    if (local)
    {//local
      if (StatelessSessionBeanCompilation.ejbLocalObjectClass == null)
      {
        ejbObjectClass = loadClass("javax.ejb.EJBLocalObject");
        StatelessSessionBeanCompilation.ejbLocalObjectClass = ejbObjectClass;
      }
      else
      {
        ejbObjectClass = StatelessSessionBeanCompilation.ejbLocalObjectClass;
      }
    }
    else
    {//remote
      if (StatelessSessionBeanCompilation.ejbObjectClass == null)
      {
        ejbObjectClass = loadClass("javax.ejb.EJBObject");
        StatelessSessionBeanCompilation.ejbObjectClass = ejbObjectClass;
      }
      else
      {
        ejbObjectClass = StatelessSessionBeanCompilation.ejbObjectClass;
      }
    }

    if (c == ejbObjectClass)
    {
      return null;
    }

    MethodCompilation methodOperations = new StatelessSessionBeanMethodCompilation(this, method, local);
    methodOperations.compile();

    return methodOperations;
  }

  /**
   * Emits endTransaction as a try around a nested try/finally; the afterCompletion call, with its
   * DMS start and end, is written only when the bean class implements SessionSynchronization.
   */
  public void appendEndTransactionMethod()
  {
    addDmsMethodVarDecl_fromContainer(BeanCompilation.afterCompletionDMSVar, true);

    source.append("public void endTransaction(ThreadState state, boolean success)\n{\ntry\n{\n");

    source.append("try\n{\n");
    Class sessionSynchronizationClass;

    if (StatelessSessionBeanCompilation.sessionSynchronizationClass == null)
    {
      sessionSynchronizationClass = loadClass("javax.ejb.SessionSynchronization");
      StatelessSessionBeanCompilation.sessionSynchronizationClass = sessionSynchronizationClass;
    }
    else
      sessionSynchronizationClass = StatelessSessionBeanCompilation.sessionSynchronizationClass;

    // For example, a bean class implementing SessionSynchronization gets
    // "object.afterCompletion(success);" inside the inner try; any other bean class gets an empty
    // try.
    if (sessionSynchronizationClass.isAssignableFrom(descriptor.getEJBClass()))
    {
      addClientInvocationDmsStart(BeanCompilation.afterCompletionDMSVar, "afterCompletion", "success");
      source.append("object.afterCompletion(success);\n");
      addClientInvocationDmsEnd(BeanCompilation.afterCompletionDMSVar, "success");
    }

    source.append("}\nfinally\n{\n");
    source.append("}\n}\n\n");
  }

  /**
   * Emits afterBegin, whose body calls object.afterBegin() only for beans implementing
   * SessionSynchronization and is empty otherwise.
   */
  public void appendAfterBeginMethod()
  {
    addDmsMethodVarDecl_fromContainer(BeanCompilation.afterBeginDMSVar, false);

    source.append("public void afterBegin()\n{\n");
    Class sessionSynchronizationClass;

    if (StatelessSessionBeanCompilation.sessionSynchronizationClass == null)
    {
      sessionSynchronizationClass = loadClass("javax.ejb.SessionSynchronization");
      StatelessSessionBeanCompilation.sessionSynchronizationClass = sessionSynchronizationClass;
    }
    else
      sessionSynchronizationClass = StatelessSessionBeanCompilation.sessionSynchronizationClass;

    if (sessionSynchronizationClass.isAssignableFrom(descriptor.getEJBClass()))
    {
      addClientInvocationDmsStart(BeanCompilation.afterBeginDMSVar, "afterBegin", null);
      source.append("object.afterBegin();\n");
      addClientInvocationDmsEnd(BeanCompilation.afterBeginDMSVar, null);
    }

    source.append("}\n\n");
  }

  /**
   * Emits beforeCompletion on the same SessionSynchronization rule as afterBegin.
   */
  public void appendBeforeCompletionMethod()
  {
    addDmsMethodVarDecl_fromContainer(BeanCompilation.beforeCompletionDMSVar, false);

    source.append("public void beforeCompletion()\n{\n");
    Class sessionSynchronizationClass;

    if (StatelessSessionBeanCompilation.sessionSynchronizationClass == null)
    {
      sessionSynchronizationClass = loadClass("javax.ejb.SessionSynchronization");
      StatelessSessionBeanCompilation.sessionSynchronizationClass = sessionSynchronizationClass;
    }
    else
      sessionSynchronizationClass = StatelessSessionBeanCompilation.sessionSynchronizationClass;

    if (sessionSynchronizationClass.isAssignableFrom(descriptor.getEJBClass()))
    {
      addClientInvocationDmsStart(BeanCompilation.beforeCompletionDMSVar, "befopreCompletion", null);
      source.append("object.beforeCompletion();\n");
      addClientInvocationDmsEnd(BeanCompilation.beforeCompletionDMSVar, null);
    }

    source.append("}\n\n");
  }

  public void appendPassivateMethod()
  {
    addDmsMethodVarDecl_fromContainer(BeanCompilation.ejbPassivateDMSVar, false);

    // The generated method copies the bean into a local variable and clears the field before
    // calling ejbPassivate, so the wrapper drops its reference even if ejbPassivate throws; the
    // detached bean is returned.
    source.append("public SessionBean passivate() throws Exception\n{\n");
    source.append(descriptor.getEJBClassName() + " object = this.object;\n");
    source.append("this.object = null;\n");

    addClientInvocationDmsStart(BeanCompilation.ejbPassivateDMSVar, "ejbPassivate", null);
    source.append("object.ejbPassivate();\n");
    addClientInvocationDmsEnd(BeanCompilation.ejbPassivateDMSVar, null);

    source.append("return object;\n}\n\n");
  }

  public void appendRemoveSessionObjectMethod()
  {
    addDmsMethodVarDecl_fromContainer(BeanCompilation.ejbRemoveDMSVar, false);

    // The generated method calls ejbRemove on the held bean, wrapped in DMS start and end calls.
    source.append("public void removeSessionObject() throws Throwable\n{\n");
    addClientInvocationDmsStart(BeanCompilation.ejbRemoveDMSVar, "ejbRemove", null);
    source.append("this.object.ejbRemove();\n");
    addClientInvocationDmsEnd(BeanCompilation.ejbRemoveDMSVar, null);
    source.append("}\n\n");
  }

  /**
   * Turns the checked ClassNotFoundException into the unchecked NoClassDefFoundError, so callers
   * need no throws clause.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
