/*
 * Generates the remote-interface class of an entity bean compiled for its local view, holding the
 * bean's local wrapper in a field named entity. For each remote method, compileMethod first has
 * the bean compile a variant (compileMethod with false) and adds it to the bean's methods, then
 * compiles a RemoteLocalMethodCompilation forwarder. compile writes the class head, the forwarders
 * and the EJBObject methods, then registers the class with the bean's compilation.
 */
package com.dorbevel.server.ejb.compilation;

import com.dorbevel.compiler.CompilationException;

import java.lang.reflect.Method;

/**
 * Generates the remote view of an entity bean compiled for its local view: an EJBObject holding
 * the local wrapper, whose business methods call the wrapper's __REMOTE__ variants (compiled into
 * the local wrapper as remote methods).
 */
public class RemoteLocalEntityWrapperCompilation extends ClassCompilation
{
  public EntityBeanCompilation bean;

  public RemoteLocalEntityWrapperCompilation(EntityBeanCompilation bean)
  {
    super("RemoteEntityWrapper", bean.descriptor.getRemote());

    this.bean = bean;
  }

  public MethodCompilation compileMethod(Method method)
    throws CompilationException
  {
    // Methods declared by EJBObject get no forwarder; compile writes them itself.
    if(method.getDeclaringClass() == javax.ejb.EJBObject.class)
      return null;

    MethodCompilation remote = bean.compileMethod(method, false);
    // When the bean compiles no variant, nothing is added to it, but the forwarder is still made.
    if(remote != null)
      bean.methods.add(remote);

    MethodCompilation forward = new RemoteLocalMethodCompilation(this, method);
    forward.compile();

    return forward;
  }

  public void compile()
    throws CompilationException
  {
    String entity = bean.getName();

    source.append("import com.dorbevel.server.ejb.*;\nimport javax.ejb.*;\n\n" +
                  "public class " + getName() + " extends com.dorbevel.server.ejb.RemoteLocalEntity implements " + interfaceClass.getName() + "\n{\n" +
                  entity + " entity;\n\n" +
                  "public " + getName() + "(" + entity + " entity)\n{\nthis.entity = entity;\n}\n\n");

    appendMethods();

    // getEJBHome reaches the remote home through the entity's own home. getHandle builds an
    // EntityHandle from the primary key and that home's binding path and keeps this object in it.
    // isIdentical holds only for another instance of this class whose entity is identical.
    source.append("public EJBHome getEJBHome()\n{\n" +
                  "return (EJBHome)((" + bean.home.getName() + ")entity.getMyHome()).__getRemoteHome();\n" +
                  "}\n\n" +
                  "public Object getPrimaryKey()\n{\nreturn entity.getPrimaryKey();\n}\n\n" +
                  "public void remove() throws RemoveException\n{\nentity.remove();\n}\n\n" +
                  "public boolean isIdentical(EJBObject other)\n{\n" +
                  "return other instanceof " + getName() + " && entity.isIdentical(((" + getName() + ")other).entity);\n" +
                  "}\n\n" +
                  "public Handle getHandle()\n{\n" +
                  "EntityHandle handle = new EntityHandle(entity);\n" +
                  "handle.key = entity.getPrimaryKey();\n" +
                  "handle.homePath = ((RemoteLocalEntityEJBHome)getEJBHome()).getBindingPath();\n" +
                  "handle.object = this;\n" +
                  "return handle;\n" +
                  "}\n" +
                  "}\n");

    bean.compilation.classes.add(this);
  }

  public void cleanSource()
  {
    resetSource();
  }
}
