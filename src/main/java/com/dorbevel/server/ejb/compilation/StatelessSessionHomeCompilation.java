/*
 * Generates the home wrapper class for a stateless session bean, extending the Local or Remote
 * StatelessSessionEJBHome base and implementing the bean's home interface. The constructor records
 * the generated class name in the descriptor. compile() builds the create method compilations,
 * writes the class with a singleton wrapper field, the method bodies, callCreate, createInstance,
 * a constructor, getSingletonInstance and an optional remote-home accessor, then adds itself to
 * the shared compilation's class list. compileMethod accepts only zero-argument create methods
 * that have a matching public ejbCreate method on the bean class.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;

import java.lang.reflect.Method;

public class StatelessSessionHomeCompilation extends HomeCompilation
{
  /**
   * The bean compilation that owns this home; its local flag, descriptor and wrapper name drive
   * everything generated here.
   */
  public StatelessSessionBeanCompilation beanCompilation;

  // lazily loaded EJB home interface classes
  static Class ejbLocalHomeClass;
  /**
   * Caches shared by all instances, filled on the first compileMethod call for each view.
   */
  static Class ejbHomeClass;

  public StatelessSessionHomeCompilation(StatelessSessionBeanCompilation beanCompilation)
  {
    // Uses the local home interface when the bean compilation is local, the remote home interface
    // otherwise.
    super(beanCompilation, "StatelessSessionHomeWrapper", (beanCompilation.local ? beanCompilation.descriptor.getLocalHome() : beanCompilation.descriptor.getHome()));

    this.beanCompilation = beanCompilation;
    if (beanCompilation.local)
    {
      // Stores the generated class name in the descriptor so the local or remote home wrapper can
      // be found by name.
      this.beanCompilation.descriptor.setLocalHomeWrapperClassName(getName());
    }
    else
    {
      this.beanCompilation.descriptor.setHomeWrapperClassName(getName());
    }
  }

  public void cleanSource()
  {
    resetSource();
  }

  public void compile()
    throws CompilationException
  {
    // Create method compilations must exist before appendMethods() emits them.
    compileMethods();

    addDmsImports();

    if (beanCompilation.remoteHomeWrapper != null)
      beanCompilation.remoteHomeWrapper.compileMethods();

    source.append("import com.dorbevel.server.ejb.*;\nimport com.dorbevel.server.*;\nimport javax.ejb.*;\n\n" +
                  "public class " + className + " extends com.dorbevel.server.ejb." + (beanCompilation.local ? "Local" : "Remote") + "StatelessSessionEJBHome implements " + interfaceClass.getName() + "\n" +
                  "{\n" +
                  "private " + beanCompilation.getName() + " singletonInstance = null;\n");

    ClassCompilation.addStaticInit(source);

    appendMethods();
    appendCallCreateMethod();
    appendCreateInstanceMethod();

    source.append("public " + getName() + "() throws java.rmi.RemoteException\n" +
                  "{\n");

    source.append("beanName = \"" + beanCompilation.descriptor.getName() + "\";\n");

    source.append("}\n\n");

    // The generated getter builds the wrapper on its first call, passing this home, and returns
    // that same instance afterwards.
    source.append("public StatelessSessionEJBObject getSingletonInstance()\n" +
                  "{\n" +
                  "if (singletonInstance == null)\n" +
                  " singletonInstance = new " + beanCompilation.getName() + "(this);\n" +
                  "return this.singletonInstance;\n" +
                  "}\n" +
                  "\n");

    if (beanCompilation.remoteHomeWrapper != null)
    {
      this.source.append("\n");
      this.source.append(beanCompilation.remoteHomeWrapper.getName() + " __remoteHome;\n");
      this.source.append("\n");
      this.source.append("public EJBHome __getRemoteHome()\n");
      this.source.append("{\n");
      this.source.append("if(__remoteHome == null)\n");
      this.source.append("\t__remoteHome = new " + beanCompilation.remoteHomeWrapper.getName() + "(this);\n");
      this.source.append("\n");
      this.source.append("return __remoteHome;\n");
      this.source.append("}\n");
      this.source.append("\n");
    }

    source.append("}\n");

    this.beanCompilation.compilation.classes.add(this);
  }

  /**
   * Emits callCreate, which casts the bean to the EJB class, calls ejbCreate() and resets
   * inEjbCreate in a finally block, so the flag is cleared even when ejbCreate throws.
   */
  public void appendCallCreateMethod()
  {
    this.addDmsMethodVarDecl("create___0", (byte) 5);

    source.append("public void callCreate(javax.ejb.SessionBean bean) throws Throwable\n" +
                  "{\n");

    addMethodWrapperDmsStart(beanCompilation.descriptor.getName(), "create___0", "create()", (byte) 13);

    source.append("this.inEjbCreate = true;\n");
    source.append("try {\n((" + beanCompilation.descriptor.getEJBClassName() + ")bean).ejbCreate();\n");
    source.append("} finally {\nthis.inEjbCreate = false;\n}\n");

    addMethodWrapperDmsEnd("create___0", (byte) 8);

    source.append("}\n\n");
  }

  /**
   * Delegates with the bean compilation's local flag.
   */
  public MethodCompilation compileMethod(final Method method)
    throws CompilationException
  {
    return compileMethod(method, beanCompilation.local);
  }

  /**
   * The home interface to skip is chosen from beanCompilation.local, not from the local parameter;
   * the parameter only reaches the create method compilation.
   */
  public MethodCompilation compileMethod(final Method method, boolean local)
    throws CompilationException
  {
    Class c = method.getDeclaringClass();

    Class ejbHomeClass;
    if (beanCompilation.local)
    {//local
      if (StatelessSessionHomeCompilation.ejbLocalHomeClass == null)
      {
        ejbHomeClass = loadClass("javax.ejb.EJBLocalHome");
        StatelessSessionHomeCompilation.ejbLocalHomeClass = ejbHomeClass;
      }
      else
      {
        ejbHomeClass = StatelessSessionHomeCompilation.ejbLocalHomeClass;
      }
    }
    else
    {//remote
      if (StatelessSessionHomeCompilation.ejbHomeClass == null)
      {
        ejbHomeClass = loadClass("javax.ejb.EJBHome");
        StatelessSessionHomeCompilation.ejbHomeClass = ejbHomeClass;
      }
      else
      {
        ejbHomeClass = StatelessSessionHomeCompilation.ejbHomeClass;
      }
    }

    // Methods declared directly on EJBHome or EJBLocalHome yield null and get no generated code.
    if (c == ejbHomeClass)
    {
      return null;
    }

    // Any other home method must have a name starting with "create", or compilation fails.
    if (!method.getName().startsWith("create"))
      throw new CompilationException("Invalid session-EJBHome interface method defined in " + method.getDeclaringClass().getName()+ ": " + method.getName());

    // Stateless homes accept only zero-argument creates; a create(String) fails here.
    if (method.getParameterTypes().length > 0)
      throw new CompilationException("Error compiling bean " + beanCompilation.descriptor.getName() + ": Stateless session bean home create methods cannot accept arguments (must be a zero argument method), the offending method is: " + method);

    Method beanMethod;
    try
    {
      // Maps the name by uppercasing its first letter and prefixing "ejb": "create" becomes
      // "ejbCreate", "createFoo" becomes "ejbCreateFoo"; getMethod finds only public methods,
      // inherited ones included.
      beanMethod = beanCompilation.descriptor.getEJBClass().getMethod("ejb" + Character.toUpperCase(method.getName().charAt(0)) + method.getName().substring(1), method.getParameterTypes());
    }
    catch (NoSuchMethodException e)
    {
      throw new CompilationException("Method "+ method +" not found in " + beanCompilation.descriptor.getEJBClassName());
    }

    MethodCompilation methodOperations = new CreateStatelessSessionBeanMethodCompilation(this, method, beanMethod, local);
    methodOperations.compile();

    return methodOperations;
  }

  public BeanDescriptor getDescriptor()
  {
    return beanCompilation.getDescriptor();
  }

  /**
   * Emits a factory that builds a bean wrapper from a context, id and checksum.
   */
  public void appendGetWrapperMethod()
  {
    this.source.append("public StatelessSessionEJBObject getWrapperInstance(StatelessSessionContext context, long id, long checksum)\n" +
                       "{\n" +
                       "return new " + beanCompilation.getName() + "(context, id, checksum);\n" +
                       "}\n" +
                       "\n");
  }

  /**
   * Emits createInstance, which builds the bean through its public no-argument constructor.
   */
  public void appendCreateInstanceMethod()
  {
    this.source.append("public SessionBean createInstance()\n" +
                       "{\n" +
                       "return new " + beanCompilation.descriptor.getEJBClassName() + "();\n" +
                       "}\n" +
                       "\n");
  }

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, so callers declare nothing.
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
