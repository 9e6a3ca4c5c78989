/*
 * Generates the source of the home wrapper for a stateful session bean, on the same local or
 * remote side as its bean compilation. The constructor records the generated class name in the
 * descriptor. compile() writes the create methods, a constructor, a factory for bean wrappers and,
 * when present, a lazy remote home, and then registers the class. compileMethod maps each
 * create<X> method to the bean's ejbCreate<X> with the same parameter types.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;

import java.lang.reflect.Method;

/**
 * Generates the home wrapper of a stateful session bean, on the same local or remote side as its
 * bean compilation. Each create method makes a new session.
 */
public class StatefulSessionHomeCompilation extends HomeCompilation
{
  public StatefulSessionBeanCompilation beanCompilation;

  public StatefulSessionHomeCompilation(StatefulSessionBeanCompilation beanCompilation)
  {
    // The side decides which home interface the wrapper implements: the local home or the remote
    // home.
    super(beanCompilation, "StatefulSessionHomeWrapper", (beanCompilation.local ? beanCompilation.descriptor.getLocalHome() : beanCompilation.descriptor.getHome()));
    this.beanCompilation = beanCompilation;
    // Records the generated name in the descriptor, on the side that matches the bean compilation.
    if (beanCompilation.local)
      beanCompilation.descriptor.setLocalHomeWrapperClassName(getName());
    else
      beanCompilation.descriptor.setHomeWrapperClassName(getName());
  }

  public BeanDescriptor getDescriptor()
  {
    return beanCompilation.getDescriptor();
  }

  public void cleanSource()
  {
    resetSource();
  }

  public void compile()
    throws CompilationException
  {
    // Compiled before the class header, so appendMethods below can write their output.
    compileMethods();

    addDmsImports();

    if (beanCompilation.remoteHomeWrapper != null)
      beanCompilation.remoteHomeWrapper.compileMethods();

    source.append("import com.dorbevel.server.ejb.*;\nimport com.dorbevel.server.*;\nimport javax.ejb.*;\n\n" +
                  "public class " + className + " extends com.dorbevel.server.ejb." + (beanCompilation.local ? "Local" : "Remote") + "StatefulSessionEJBHome implements " + interfaceClass.getName() + "\n" +
                  "{\n");

    ClassCompilation.addStaticInit(source);

    appendMethods();

    source.append("public " + className + "()\n" +
                  "{\n" +
                  "beanName = \"" + beanCompilation.descriptor.getName() + "\";\n" +
                  "}\n\n");

    // Builds a wrapper through the bean class's five-argument constructor (with id and checksum),
    // passing this home.
    source.append("public StatefulSessionEJBObject getWrapperInstance(StatefulSessionContext context, long id, long checksum, com.dorbevel.security.User user)\n" +
                  "{\n" +
                  "return new " + beanCompilation.getName() + "(context, id, checksum, user, this);\n" +
                  "}\n\n");

    if (beanCompilation.remoteHomeWrapper != null)
    {
      // Created lazily, on first use, and cached for later calls.
      source.append(beanCompilation.remoteHomeWrapper.getName() + " __remoteHome;\n\n" +
                    "public EJBHome __getRemoteHome()\n" +
                    "{\n" +
                    "if(__remoteHome == null)\n" +
                    "\t__remoteHome = new " + beanCompilation.remoteHomeWrapper.getName() + "(this);\n" +
                    "return __remoteHome;\n" +
                    "}\n\n");
    }

    source.append("}\n");

    beanCompilation.compilation.classes.add(this);
  }

  public MethodCompilation compileMethod(final Method method)
    throws CompilationException
  {
    // The side of the bean compilation decides which base interface is skipped.
    return compileMethod(method, beanCompilation.local);
  }

  /**
   * create<X>(...) of the home calls ejbCreate<X>(...) of the bean; methods of EJBHome or
   * EJBLocalHome are implemented by the home's base class.
   */
  public MethodCompilation compileMethod(final Method method, boolean local)
    throws CompilationException
  {
    Class base = BeanCompilation.classForName(local ? "javax.ejb.EJBLocalHome" : "javax.ejb.EJBHome");
    // Methods of EJBHome or EJBLocalHome get no generated wrapper; null is returned instead.
    if (method.getDeclaringClass() == base)
      return null;

    // Any other home method must be a create method.
    if (!method.getName().startsWith("create"))
      throw new CompilationException("Invalid session-EJBHome interface method defined in " + method.getDeclaringClass().getName() + ": " + method.getName());

    Method beanMethod;
    try
    {
      // The name is capitalized and prefixed, so createWithName(String) looks up
      // ejbCreateWithName(String). Class.getMethod finds only public methods, and the parameter
      // types must match exactly.
      beanMethod = beanCompilation.descriptor.getEJBClass().getMethod("ejb" + Character.toUpperCase(method.getName().charAt(0)) + method.getName().substring(1), method.getParameterTypes());
    }
    catch (NoSuchMethodException e)
    {
      // A missing ejbCreate method is reported together with the home method that needs it.
      throw new BeanMethodNotFoundException("Method " + method + " not found in " + beanCompilation.descriptor.getEJBClassName(), method);
    }

    MethodCompilation methodOperations = new CreateStatefulSessionBeanMethodCompilation(this, method, beanMethod, local);
    methodOperations.compile();
    return methodOperations;
  }
}
