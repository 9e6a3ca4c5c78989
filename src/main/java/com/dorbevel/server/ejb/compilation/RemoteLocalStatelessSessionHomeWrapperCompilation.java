/*
 * Generates the remote home class of a session bean compiled for its local view; the generated
 * class wraps the local home and copies its binding path. For each home method, compileMethod adds
 * to the local home the variant that home compiles with false, then builds a forwarder. compile
 * writes the class head and constructor, the forwarders, and registers the class. The stateful
 * subclass reuses all of it with another name and isStateful.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Generates the remote home of a stateless session bean compiled for its local view: its create
 * methods call the __REMOTE__ create methods the local home gets for them, which answer the
 * remote view of the bean.
 */
public class RemoteLocalStatelessSessionHomeWrapperCompilation extends ClassCompilation
{
  public StatelessSessionBeanCompilation bean;
  /**
   * The home that receives the variants; the protected constructor lets the stateful subclass pass
   * its own.
   */
  protected HomeCompilation localHome;

  public RemoteLocalStatelessSessionHomeWrapperCompilation(StatelessSessionBeanCompilation bean)
  {
    this(bean, bean.home, "RemoteStatelessSessionHomeWrapper");
  }

  protected RemoteLocalStatelessSessionHomeWrapperCompilation(StatelessSessionBeanCompilation bean, HomeCompilation localHome, String name)
  {
    super(name, bean.descriptor.getHome());
    this.bean = bean;
    this.localHome = localHome;
  }

  public void cleanSource()
  {
    resetSource();
  }

  /**
   * Read twice by compile: it sets the generated stateful flag and, negated, a DorbevelEJBMetaData
   * argument.
   */
  protected boolean isStateful()
  {
    return false;
  }

  /**
   * The local home gets the __REMOTE__ variant of each create method.
   */
  public MethodCompilation compileMethod(Method method)
    throws CompilationException
  {
    // Static methods and methods declared by EJBHome get no forwarder.
    if (Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == BeanCompilation.classForName("javax.ejb.EJBHome"))
      return null;
    // The two home kinds are cast separately; a local home of neither kind throws
    // ClassCastException.
    MethodCompilation create = localHome instanceof StatefulSessionHomeCompilation
      ? ((StatefulSessionHomeCompilation) localHome).compileMethod(method, false)
      : ((StatelessSessionHomeCompilation) localHome).compileMethod(method, false);
    // A null variant adds nothing to the home, but the forwarder is still made.
    if (create != null)
      localHome.methods.add(create);
    MethodCompilation forward = new RemoteLocalMethodCompilation(this, method);
    forward.compile();
    return forward;
  }

  public void compile()
    throws CompilationException
  {
    source.append("import javax.ejb.*;\nimport com.dorbevel.server.ejb.*;\n\n");
    source.append("public class " + className + " extends com.dorbevel.server.ejb.RemoteLocalSessionEJBHome implements " + interfaceClass.getName() + "\n{\n");
    source.append(localHome.getName() + " home;\n\n");
    // For a stateless bean the generated constructor sets stateful to false and passes null, true,
    // true, 0, 0 after the interface classes; the stateful subclass gives true and null, true,
    // false, 0, 0.
    source.append("public " + className + "(" + localHome.getName() + " home)\n" +
                  "{\n" +
                  "super(home);\n" +
                  "this.home = home;\n" +
                  "this.bindingPath = home.bindingPath;\n" +
                  "this.stateful = " + isStateful() + ";\n" +
                  "this.ejbMetaData = new DorbevelEJBMetaData(this, " + bean.descriptor.getRemote().getName() + ".class, " + interfaceClass.getName() + ".class, null, true, " + !isStateful() + ", 0, 0);\n" +
                  "}\n\n");
    appendMethods();
    source.append("}\n");

    bean.compilation.classes.add(this);
  }
}
