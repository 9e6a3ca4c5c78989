/*
 * Generates the remote-interface class of a session bean compiled for its local view, holding the
 * bean's local wrapper in a field named entity. compileMethod adds the variant the bean compiles
 * with false to the bean's methods and returns a forwarder. compile writes the EJBObject methods,
 * in the stateful or stateless form the descriptor selects, then the forwarders, and registers the
 * class with the bean's compilation.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Generates the remote view of a session bean compiled for its local view: a class implementing
 * the remote interface whose methods call the __REMOTE__ methods the local wrapper gets for them.
 * It serves stateful beans too (StatefulSessionBeanCompilation extends the stateless one).
 */
public class RemoteLocalStatelessSessionWrapperCompilation extends ClassCompilation
{
  /**
   * The bean whose local wrapper gets the variants; its descriptor decides the stateful form.
   */
  public StatelessSessionBeanCompilation bean;

  public RemoteLocalStatelessSessionWrapperCompilation(StatelessSessionBeanCompilation bean)
  {
    super("RemoteSessionWrapper", bean.descriptor.getRemote());
    this.bean = bean;
  }

  public void cleanSource()
  {
    resetSource();
  }

  /**
   * The bean's local wrapper gets the __REMOTE__ variant of each method.
   */
  public MethodCompilation compileMethod(Method method)
    throws CompilationException
  {
    // Static methods and methods declared by EJBObject get no forwarder.
    if (Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass() == BeanCompilation.classForName("javax.ejb.EJBObject"))
      return null;
    MethodCompilation beanMethod = bean.compileMethod(method, false);
    if (beanMethod != null)
      bean.methods.add(beanMethod);
    MethodCompilation forward = new RemoteLocalMethodCompilation(this, method);
    forward.compile();
    return forward;
  }

  public void compile()
    throws CompilationException
  {
    boolean stateful = bean.descriptor.isStateful();
    // For a StatefulSessionBeanCompilation the home field is looked up through that class's type.
    String homeName = bean instanceof StatefulSessionBeanCompilation ? ((StatefulSessionBeanCompilation) bean).home.getName() : bean.home.getName();

    source.append("import javax.ejb.*;\nimport com.dorbevel.server.ejb.*;\n\n");
    source.append("public class " + className + " extends com.dorbevel.server.ejb.RemoteLocalSession implements " + interfaceClass.getName() + "\n{\n");
    source.append(bean.getName() + " entity;\n\n");
    source.append("public " + className + "(" + bean.getName() + " entity)\n{\nthis.entity = entity;\n}\n\n");
    source.append("public EJBHome getEJBHome()\n{\nreturn ((" + homeName + ")entity.home).__getRemoteHome();\n}\n\n");
    // Session beans have no primary key, so the generated getPrimaryKey always throws.
    source.append("public Object getPrimaryKey() throws java.rmi.RemoteException\n{\nthrow new java.rmi.RemoteException(\"Session beans have no primary key\");\n}\n\n");
    // For a stateless bean the generated remove is empty; a stateful one removes the session and
    // turns NoSuchObjectLocalException into java.rmi.NoSuchObjectException for the remote caller.
    source.append("public void remove() throws java.rmi.RemoteException, RemoveException\n{\n");
    if (stateful)
      source.append("try\n{\nentity.remove();\n}\ncatch(NoSuchObjectLocalException e)\n{\nthrow new java.rmi.NoSuchObjectException(e.getMessage());\n}\n");
    source.append("}\n\n");
    // Stateful handles carry the session id, checksum and binding path, and identity means the
    // same context; stateless handles carry only the binding path, and any two wrappers on the
    // same home are identical.
    if (stateful)
      source.append("public Handle getHandle()\n{\nreturn new StatefulSessionHandle(entity.id, entity.checksum, entity.home.bindingPath);\n}\n\n" +
                    "public boolean isIdentical(EJBObject other)\n{\nreturn other == this || (other instanceof " + className + " && ((" + className + ")other).entity.context == entity.context);\n}\n\n");
    else
      source.append("public Handle getHandle()\n{\nreturn new StatelessSessionHandle(entity.home.bindingPath, false);\n}\n\n" +
                    "public boolean isIdentical(EJBObject other)\n{\nreturn other == this || (other instanceof " + className + " && ((" + className + ")other).entity.home == entity.home);\n}\n\n");
    appendMethods();
    source.append("}\n");

    // Registered only after its source is complete.
    bean.compilation.classes.add(this);
  }
}
