package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

/**
 * Generates the remote home of an entity bean compiled for its local view: an EJBHome holding the
 * local home, whose create and finder methods call the home's __REMOTE__ variants (compiled into
 * the local home as remote methods).
 */
public class RemoteLocalEntityHomeWrapperCompilation extends ClassCompilation
{
  public EntityBeanCompilation bean;

  public RemoteLocalEntityHomeWrapperCompilation(EntityBeanCompilation bean)
  {
    super("RemoteEntityHomeWrapper", bean.descriptor.getHome());

    this.bean = bean;
  }

  public MethodCompilation compileMethod(Method method)
    throws CompilationException
  {
    if(method.getDeclaringClass() == javax.ejb.EJBHome.class)
      return null;

    MethodCompilation remote = bean.home.compileMethod(method, false);
    if(remote != null)
      bean.home.methods.add(remote);

    MethodCompilation forward = new RemoteLocalMethodCompilation(this, method);
    forward.compile();

    return forward;
  }

  public void compile()
    throws CompilationException
  {
    String home = bean.home.getName();

    source.append("import com.dorbevel.server.ejb.*;\nimport javax.ejb.*;\n\n" +
                  "public class " + getName() + " extends com.dorbevel.server.ejb.RemoteLocalEntityEJBHome implements " + interfaceClass.getName() + "\n{\n" +
                  home + " home;\n\n" +
                  "public " + getName() + "(" + home + " home)\n{\nsuper(home);\nthis.home = home;\n}\n\n");

    appendMethods();

    source.append("}\n");

    bean.compilation.classes.add(this);
  }

  public void cleanSource()
  {
    resetSource();
  }
}
